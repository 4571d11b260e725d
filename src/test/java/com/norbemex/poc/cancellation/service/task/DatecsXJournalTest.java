/*
 * Reads, prints and stornoes documents from the stub DP-25X electronic journal, which starts with
 * receipt 1 and invoice 2, both dated 28 November 2026. Each test gets a fresh fixture with 50.00
 * put into the drawer. scan turns a QR code into the ScanDocument that EJCancelTask takes, and the
 * tests then check the stub journal, paper and cash. A scan that disagrees with the journal either
 * cancels the task or fails it with a message.
 */
package com.norbemex.poc.cancellation.service.task;

import static com.norbemex.poc.cancellation.service.task.StubFixture.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbemex.poc.cancellation.dialog.QRScanDialog;
import com.norbemex.poc.cancellation.model.Article;
import com.norbemex.poc.cancellation.model.Document;
import com.norbemex.poc.cancellation.model.Reason;
import com.norbemex.poc.cancellation.model.ScanDocument;
import com.norbemex.poc.cancellation.model.Tax;
import com.norbemex.poc.cancellation.service.task.debug.ReadEJTask;
import com.norbemex.poc.stub.FiscalPrinterStub;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DatecsXJournalTest {

    private StubFixture fixture;

    @BeforeEach
    void start() throws Exception {
        fixture = new StubFixture("DP-25X");
        // Cash for the stornos below: 50.00 − 4.90 − 14.40 leaves the 30.70 checked later.
        run(new AmountTask(new BigDecimal("50.00")));
    }

    @AfterEach
    void stop() throws Exception {
        fixture.close();
    }

    /**
     * The ScanDocument that QRScanDialog builds from a scanned code, through its form's fields.
     */
    static ScanDocument scan(String scanned, boolean invoice) {
        // Normalizes the code before matching: ";" becomes ":" and "," becomes ".".
        String code = scanned.replaceAll(";", ":").replaceAll(",", ".");
        Matcher m = QRScanDialog.QR_CODE_1.matcher(code);
        String total;
        if (m.matches()) {
            total = m.group("total");
        } else {
            m = QRScanDialog.QR_CODE_2.matcher(code);
            // A code that matches neither form fails here with the normalized code as the message,
            // before group could throw.
            assertTrue(m.matches(), code);
            // The second form writes the decimal point of the total as "=".
            total = m.group("total").replaceAll("=", ".");
        }
        ScanDocument document = new ScanDocument(Integer.valueOf(m.group("document")), invoice);
        // Every scan starts with REASON_01; a test that needs another reason sets it afterwards.
        document.setReason(Reason.REASON_01);
        document.setDateTime(LocalDateTime.of(Integer.parseInt(m.group("year")), Integer.parseInt(m.group("month")), Integer.parseInt(m.group("day")),
                Integer.parseInt(m.group("hour")), Integer.parseInt(m.group("minute")), Integer.parseInt(m.group("second"))));
        document.setFmin(m.group("fmin"));
        document.setTotal(new BigDecimal(total));
        return document;
    }

    private FiscalPrinterStub.Receipt last() {
        return fixture.stub.journal.get(fixture.stub.journal.size() - 1);
    }

    @Test
    void readsAReceiptPrintsItsCopyAndStornoesIt() throws Exception {
        Document read = run(new ReadNoteTask(ReadNoteTask.Action.READ, 1));
        assertEquals(List.of("Хляб Добруджа", "Мляко 3%"), read.getArticles().stream().map(Article::getName).collect(Collectors.toList()));
        assertEquals(List.of(Tax.B, Tax.B), read.getArticles().stream().map(Article::getTax).collect(Collectors.toList()));
        assertEquals(List.of("Пресен"), read.getArticles().get(0).getComments());
        assertEquals(List.of("Благодарим Ви!"), read.getComments());
        assertEquals("DT123456-0001-0000001", read.getUNP());
        assertEquals("02123456", read.getFmin());
        assertEquals(LocalDateTime.of(2026, 11, 28, 9, 30, 15), read.getDateTime());
        assertEquals(new BigDecimal("4.90"), read.getTotal());
        // The read text holds the total as a letter-spaced line.
        assertTrue(read.getText().contains(" О Б Щ А   С У М А   4.90"));
        run(new ReadNoteTask(ReadNoteTask.Action.PRINT, 1));
        assertTrue(fixture.paper().contains("КОПИЕ НА БОН"));

        // as CancelNoteDialog.onAppropove sends it
        Document storno = new Document(read.getId());
        storno.setReason(Reason.REASON_01);
        storno.setFmin(read.getFmin());
        storno.setDateTime(read.getDateTime());
        storno.setUNP(read.getUNP());
        storno.setArticles(read.getArticles());
        storno.setTotal(read.getTotal());
        storno.getComments().addAll(read.getComments());
        assertTrue(run(new CancelTask(storno)));
        assertTrue(last().storno);
        assertEquals(List.of("Хляб Добруджа", "Мляко 3%"), last().sales.stream().map(s -> s.name).collect(Collectors.toList()));
        assertEquals(List.of("Пресен"), last().sales.get(0).comments);
        // The storno refers to the original by its seven-digit document number.
        assertTrue(last().stornoOf.contains("0000001"));
    }

    @Test
    void smartStornoFromEitherQrCodeForm() throws Exception {
        // First form: FMIN, number, date, time and total separated by "*", for receipt 1.
        assertTrue(run(new EJCancelTask(scan("02123456*0000001*2026-11-28*09:30:15*4.90", false))));
        assertEquals(List.of("Хляб Добруджа", "Мляко 3%"), last().sales.stream().map(s -> s.name).collect(Collectors.toList()));
        // Second form, for invoice 2; invoice 12 and the client number 123456789 come from the
        // journal, not from the code.
        assertTrue(run(new EJCancelTask(scan("02123456004200000020042" + "2026-11-28004210;05;40004214=40", true))));
        assertEquals(List.of("Вино червено", "Вестник"), last().sales.stream().map(s -> s.name).collect(Collectors.toList()));
        assertEquals("12", last().invoice);
        assertEquals("123456789", last().eik);
        // 50.00 − 4.90 − 14.40 = 30.70 after both stornos.
        assertEquals(new BigDecimal("30.70"), fixture.stub.cash);
    }

    @Test
    void operatorErrorStornoIsAllowedThroughTheWholeSeventh() throws Exception {
        // At 18:00 on 7 December both November documents can still be stornoed under REASON_02, so
        // the journal grows from 2 to 4.
        fixture.moveClockTo(LocalDateTime.of(2026, 12, 7, 18, 0));
        assertTrue(run(new CancelTask(DatecsXJobsTest.stornoDocument(Reason.REASON_02, LocalDateTime.of(2026, 11, 28, 9, 30, 15), null))));
        ScanDocument scanned = scan("02123456*0000002*2026-11-28*10:05:40*14.40", true);
        scanned.setReason(Reason.REASON_02);
        assertTrue(run(new EJCancelTask(scanned)));
        assertEquals(4, fixture.stub.journal.size());
    }

    @Test
    void aScanThatDoesNotMatchTheJournalCancelsTheTask() {
        // 4.80 differs from the 4.90 that the journal holds for receipt 1.
        EJCancelTask task = new EJCancelTask(scan("02123456*0000001*2026-11-28*09:30:15*4.80", false));
        // The mismatch cancels the task rather than failing it, and nothing is printed.
        assertThrows(CancellationException.class, () -> run(task));
        assertTrue(task.isCancelled());
        assertEquals(2, fixture.stub.journal.size());
    }

    @Test
    void aReceiptAndAnInvoiceAreNotTakenForEachOther() {
        // The scan's invoice flag must agree with the journal in both directions.
        Exception e = assertThrows(Exception.class, () -> run(new EJCancelTask(scan("02123456*0000001*2026-11-28*09:30:15*4.90", true))));
        assertEquals("Сканирания документ не е фактура!", e.getMessage());
        e = assertThrows(Exception.class, () -> run(new EJCancelTask(scan("02123456*0000002*2026-11-28*10:05:40*14.40", false))));
        assertEquals("Сканирания документ е фактура!", e.getMessage());
    }

    @Test
    void anUnknownDocumentIsNotFound() {
        Exception e = assertThrows(Exception.class, () -> run(new ReadNoteTask(ReadNoteTask.Action.READ, 99)));
        // The missing number appears padded to seven digits, together with the device serial
        // number.
        assertEquals("Документ 0000099 не е намерен в контролната лента на фискално устройство DT123456", e.getMessage());
    }

    @Test
    void debugReadGivesTheDiagnosticLineTextAndRecords() throws Exception {
        // The first row ends with serial number and FMIN, the line text and its tab-separated
        // record follow, and the last row is the end marker.
        List<String> content = run(new ReadEJTask(1));
        assertTrue(content.get(0).endsWith("DT123456,02123456"));
        assertTrue(content.contains("0\tХляб Добруджа  2.000 x 1.20  2.40 Б\t"));
        assertTrue(content.stream().anyMatch(row -> row.startsWith("0\tS\t1\t2\t\tХляб Добруджа\t1.20\t2.000\t2.40\t")));
        assertEquals("--- END Document ---", content.get(content.size() - 1));
    }

}
