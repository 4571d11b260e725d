/*
 * Checks that a running DirectoryWatcher withdraws a licence from LicenseManager when the watched
 * key file is replaced by content that the LicenseReader does not accept.
 */
package com.norbemex.poc.security;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirectoryWatcherTest {

    @Test
    void aKeyThatThePublicKeyDoesNotOpenGivesNoLicence(@TempDir Path folder) throws Exception {
        File key = folder.resolve("printer.key").toFile();
        LicenseManager.getInstance().put(key, "DT654321");
        DirectoryWatcher watcher = new DirectoryWatcher(folder);
        watcher.setLicenseReader(new LicenseReader());
        Thread thread = new Thread(watcher);
        thread.setDaemon(true);
        thread.start();
        // Gives the watcher thread time to start watching before the file changes.
        Thread.sleep(500);
        Files.write(key.toPath(), new byte[512]);
        // Polls for up to ten seconds, stopping as soon as the licence is gone.
        long end = System.currentTimeMillis() + 10000;
        while (LicenseManager.getInstance().checkLicense("DT654321") && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertFalse(LicenseManager.getInstance().checkLicense("DT654321"));
    }

}
