/*
 * Drives the cash-amount dialog and the two storno dialogs on the JavaFX thread against a stub
 * DP-25X printer. It checks when their OK button is enabled and what an approved storno leaves in
 * the stub journal. Each test opens a StubFixture in try-with-resources, builds the dialog through
 * fx, and reaches controls by their ids. It waits by polling with await, and after each test every
 * window still showing is hidden while the toolkit is kept running.
 */
package com.norbemex.poc.cancellation;

import static com.norbemex.poc.cancellation.MainFrameTest.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbemex.poc.cancellation.dialog.CancelInvoiceDialog;
import com.norbemex.poc.cancellation.dialog.CancelNoteDialog;
import com.norbemex.poc.cancellation.dialog.CashAmountDialog;
import com.norbemex.poc.cancellation.event.ReadEvent;
import com.norbemex.poc.cancellation.model.Reason;
import com.norbemex.poc.cancellation.service.task.StubFixture;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The rules that the cash and storno dialogs check before they start a device job.
 */
class DialogRulesTest {

    /**
     * Evaluates the condition on the FX thread up to 100 times, 100 ms apart, so for about 10
     * seconds; if time runs out it returns quietly and the assertion that follows fails instead.
     */
    private static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !fx(condition::getAsBoolean); i++) {
            Thread.sleep(100);
        }
    }

    private static Button button(DialogPane pane, ButtonBar.ButtonData data) {
        // Picks the first button type carrying the given ButtonData; get throws
        // NoSuchElementException when the pane has none.
        ButtonType type = pane.getButtonTypes().stream().filter(t -> t.getButtonData() == data).findFirst().get();
        return (Button) pane.lookupButton(type);
    }

    @BeforeAll
    static void keepTheToolkitWhenTheLastDialogCloses() {
        // Without this, hiding the last window after a test could end the JavaFX toolkit, and
        // later fx calls would then only time out.
        Platform.setImplicitExit(false);
    }

    @AfterEach
    void hideWindows() throws Exception {
        fx(() -> {
            // The list is copied first because hiding a window removes it from the live
            // Window.getWindows list that would otherwise be iterated.
            new ArrayList<>(Window.getWindows()).forEach(Window::hide);
            return null;
        });
    }

    @Test
    void cashAmountOfOnlyADecimalPointCannotBeExecuted() throws Exception {
        try (StubFixture fixture = new StubFixture("DP-25X")) {
            CashAmountDialog dialog = fx(() -> new CashAmountDialog(null));
            TextField amount = (TextField) dialog.getDialogPane().lookup("#amountTextField");
            Button execute = button(dialog.getDialogPane(), ButtonBar.ButtonData.OK_DONE);
            assertTrue(fx(() -> {
                // Setting the text and reading the button state in one FX call relies on the
                // button being updated synchronously by the text change; a lone "." must leave
                // execute disabled.
                amount.setText(".");
                return execute.isDisabled();
            }));
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void operatorErrorStornoIsAllowedThroughTheWholeSeventh(boolean invoice) throws Exception {
        try (StubFixture fixture = new StubFixture("DP-25X")) {
            // At 18:00 on 7 December the stub's November documents are still within the limit of
            // the seventh of the following month, late on that day.
            fixture.moveClockTo(LocalDateTime.of(2026, 12, 7, 18, 0));
            // Gives the stub drawer 50.00 in cash before the storno pays out.
            fixture.stub.cash = new BigDecimal("50.00");
            Dialog<ButtonType> dialog = fx(() -> invoice ? new CancelInvoiceDialog(null) : new CancelNoteDialog(null));
            DialogPane pane = dialog.getDialogPane();
            Button approve = button(pane, ButtonBar.ButtonData.OK_DONE);
            fx(() -> {
                // Document 2 in the stub journal is the invoice and document 1 the receipt,
                // matching the dialog chosen by invoice.
                dialog.show();
                ((ComboBox<Reason>) pane.lookup("#reasonComboBox")).getSelectionModel().select(Reason.REASON_02);
                ((TextField) pane.lookup("#documentTextField")).setText(invoice ? "2" : "1");
                pane.fireEvent(new ReadEvent(ReadEvent.ANY));
                return null;
            });
            // Approve is enabled only after the document number has been read, so the test waits
            // for it instead of firing at once.
            await(() -> !approve.isDisabled());
            fx(() -> {
                approve.fire();
                return null;
            });
            await(() -> !dialog.isShowing());
            // The stub journal starts with two documents, so a third entry is the storno, whose
            // reference begins with the operator-error text of REASON_02.
            assertEquals(3, fixture.stub.journal.size());
            assertTrue(fixture.stub.journal.get(2).stornoOf.startsWith("ОПЕРАТОРСКА ГРЕШКА"));
        }
    }

}
