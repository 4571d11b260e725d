/*
 * Prepares an in-process FiscalPrinterStub for tests. It starts JavaFX if needed, captures the
 * stub's printed output in memory, points the Cancellacion settings at the stub on the loopback
 * address and registers a licence for FDIN under KEY. Tests may freeze the stub's clock, read the
 * printed text and run a Task synchronously, and close stops the stub and removes the licence.
 */
package com.norbemex.poc.cancellation.service.task;

import com.norbemex.poc.cancellation.Cancellacion;
import com.norbemex.poc.security.LicenseManager;
import com.norbemex.poc.stub.FiscalPrinterStub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;
import javafx.concurrent.Task;

/**
 * Starts the printer's stand-in in-process, points the program's settings at it and gives it a licence.
 */
public final class StubFixture implements AutoCloseable {

    static final String FDIN = "DT123456";
    static final String FMIN = "02123456";
    static final File KEY = new File("test.key");

    public final FiscalPrinterStub stub;
    final ByteArrayOutputStream paper = new ByteArrayOutputStream();

    public StubFixture(String model) throws Exception {
        try {
            // Platform.startup may succeed only once per JVM, so a later fixture gets
            // IllegalStateException here and carries on.
            Platform.startup(() -> { });
        } catch (IllegalStateException e) {
            // already started
        }
        stub = new FiscalPrinterStub(model, 0, FDIN, FMIN, Path.of("stubs/journal.txt"), new PrintStream(paper, true, StandardCharsets.UTF_8));
        // Clearing first keeps settings from an earlier fixture from leaking into this one.
        Cancellacion.getProperties().clear();
        Cancellacion.setProperty("model", model);
        Cancellacion.setProperty("interface", "ethernet");
        Cancellacion.setProperty("ip", "127.0.0.1");
        Cancellacion.setProperty("port", stub.getPort());
        Cancellacion.setProperty("operator_id", 1);
        Cancellacion.setProperty("operator_password", "0000");
        LicenseManager.getInstance().put(KEY, FDIN);
    }

    /**
     * Sets the stand-in's clock to a fixed moment, as a printer whose date and time were set.
     */
    public void moveClockTo(LocalDateTime now) {
        ZoneId zone = ZoneId.systemDefault();
        // Converting through the system default zone makes the stub report exactly this moment
        // until the clock is moved again.
        stub.clock = Clock.fixed(now.atZone(zone).toInstant(), zone);
    }

    String paper() {
        return paper.toString(StandardCharsets.UTF_8);
    }

    static <V> V run(Task<V> task) throws Exception {
        task.run();
        try {
            // The task already ran on this thread, so get returns at once; unwrapping the cause
            // lets tests see the original exception.
            return task.get();
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    @Override
    public void close() throws Exception {
        stub.close();
        LicenseManager.getInstance().remove(KEY);
    }
}
