/*
 * Runs each device task against a fresh stub DP-25X printer and checks what the task returns, what
 * the stub prints on its paper, and the stub's cash and journal. A StubFixture is opened before
 * every test and closed after it, and run executes a task to its result. A few tests first talk to
 * DatecsXDevice directly over a socket to leave the printer in a given state. The helpers
 * dialogProperties and stornoDocument are shared with the other job tests.
 */
package com.norbemex.poc.cancellation.service.task;

import static com.norbemex.poc.cancellation.service.task.StubFixture.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbemex.poc.cancellation.Cancellacion;
import com.norbemex.poc.cancellation.device.DatecsXDevice;
import com.norbemex.poc.cancellation.model.Article;
import com.norbemex.poc.cancellation.model.Client;
import com.norbemex.poc.cancellation.model.Document;
import com.norbemex.poc.cancellation.model.Invoice;
import com.norbemex.poc.cancellation.model.Reason;
import com.norbemex.poc.cancellation.model.Status;
import com.norbemex.poc.cancellation.model.Tax;
import com.norbemex.poc.security.LicenseManager;
import com.norbemex.poc.stub.FiscalPrinterStub;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatecsXJobsTest {

    /**
     * A new fixture per test, so cash, journal, licence and clock changes do not carry over.
     */
    private StubFixture fixture;

    @BeforeEach
    void start() throws Exception {
        fixture = new StubFixture("DP-25X");
    }

    @AfterEach
    void stop() throws Exception {
        fixture.close();
    }

    /**
     * Builds the link settings a TestTask receives, with operator 1 and password 0000 fixed; only
     * model, interface, serial port and TCP port vary.
     */
    static Properties dialogProperties(String model, String interfaceName, String serialPort, int port) {
        Properties properties = new Properties();
        properties.setProperty("manufacturer", "\"Датекс\" ООД");
        properties.setProperty("model", model);
        properties.setProperty("interface", interfaceName);
        properties.setProperty("serialport", serialPort);
        properties.setProperty("baudrate", "115200");
        properties.setProperty("ip", "127.0.0.1");
        properties.setProperty("port", String.valueOf(port));
        properties.setProperty("operator_id", "1");
        properties.setProperty("operator_password", "0000");
        return properties;
    }

    static Document stornoDocument(Reason reason, LocalDateTime dateTime, Invoice invoice) {
        // The single article is 1.20 × 2.000 = 2.40 in tax group B, and that article total becomes
        // the document total.
        Article article = new Article();
        article.setName("Хляб Добруджа");
        article.setPrice(new BigDecimal("1.20"));
        article.setQty(new BigDecimal("2.000"));
        article.setTax(Tax.B);
        article.getComments().add("Пресен");
        Document document = new Document(1);
        document.setReason(reason);
        document.setFmin(StubFixture.FMIN);
        document.setDateTime(dateTime);
        document.setUNP("DT123456-0001-0000001");
        document.setArticles(List.of(article));
        document.setTotal(article.getTotal());
        document.getComments().add("Благодарим Ви!");
        document.setInvoice(invoice);
        return document;
    }

    @Test
    void linkTestReturnsTheModelAndPrintsTheTest() throws Exception {
        // The cast makes Java pick String.valueOf(Object), which yields the text "null"; without
        // it valueOf(char[]) would be chosen and throw NullPointerException.
        String modelId = run(new TestTask(dialogProperties("DP-25X", "ethernet", String.valueOf((Object) null), fixture.stub.getPort())));
        assertEquals("DP-25X 1.00BG 01Jan26 1200", modelId);
        assertTrue(fixture.paper().contains("ТЕСТ"));
    }

    @Test
    void linkTestOverRs232ThroughSocat(@TempDir Path folder) throws Exception {
        Path tty = folder.resolve("ttyFP");
        // socat creates a pseudo-terminal linked at tty and relays it to the stub's TCP port, so
        // the rs232 path runs over a real serial device file; socat must be on the PATH or start
        // throws.
        Process socat = new ProcessBuilder("socat", "pty,link=" + tty + ",raw,echo=0", "tcp:127.0.0.1:" + fixture.stub.getPort()).inheritIO().start();
        try {
            // Waits up to 5 seconds for socat to create the link before the task opens it.
            for (int i = 0; i < 50 && !Files.exists(tty); i++) {
                Thread.sleep(100);
            }
            assertEquals("DP-25X 1.00BG 01Jan26 1200", run(new TestTask(dialogProperties("DP-25X", "rs232", tty.toString(), 4999))));
        } finally {
            // Stopped in finally so socat does not outlive a failing assertion.
            socat.destroy();
        }
    }

    @Test
    void cashInAndOutMoveTheDrawer() throws Exception {
        // The returned amount is the drawer total after the move: 100 in gives 100.00, then 30 out
        // gives 70.00.
        assertEquals(new BigDecimal("100.00"), run(new AmountTask(new BigDecimal("100"))).get("amount"));
        assertEquals(new BigDecimal("70.00"), run(new AmountTask(new BigDecimal("-30"))).get("amount"));
        // A zero amount moves nothing and reports the current 70.00 together with the device date
        // and time.
        Map<String, Object> result = run(new AmountTask(BigDecimal.ZERO));
        assertEquals(new BigDecimal("70.00"), result.get("amount"));
        assertTrue(result.get("date") instanceof LocalDateTime);
    }

    @Test
    void dailyInformationAndTheZAndXReports() throws Exception {
        assertEquals(new BigDecimal("19.30"), run(new DailyInfoTask()).get("totalAmount"));
        // The non-zeroing report keeps the 19.30 daily total; the zeroing one clears it and counts
        // as the stub's first Z report.
        run(new DailyReportTask(false, false, false));
        assertEquals(new BigDecimal("19.30"), run(new DailyInfoTask()).get("totalAmount"));
        run(new DailyReportTask(true, false, false));
        assertEquals(new BigDecimal("0.00"), run(new DailyInfoTask()).get("totalAmount"));
        assertEquals(1, fixture.stub.zReports);
        // This header comes from the first, non-zeroing report.
        assertTrue(fixture.paper().contains("ДНЕВЕН ОТЧЕТ БЕЗ НУЛИРАНЕ"));
    }

    @Test
    void periodicReportsByDateAndByBlock() throws Exception {
        run(new ReportByDateTask(LocalDate.of(2026, 11, 1), LocalDate.of(2026, 11, 30), true));
        run(new ReportByBlockTask(1, 2, false));
        // The date range appears on paper as dd-MM-yy.
        assertTrue(fixture.paper().contains("01-11-26 - 30-11-26"));
        assertTrue(fixture.paper().contains("ПО БЛОК"));
    }

    @Test
    void annulsAnOpenReceipt() throws Exception {
        // The socket closes when this block ends, leaving a receipt with one sale open on the stub
        // for the tasks that follow.
        try (Socket socket = new Socket("127.0.0.1", fixture.stub.getPort())) {
            DatecsXDevice device = new DatecsXDevice(socket.getInputStream(), socket.getOutputStream());
            device.checkStatus();
            Document document = stornoDocument(Reason.REASON_02, LocalDateTime.now().minusHours(1), null);
            device.openDocument(1, "0000", document);
            device.sale(document.getArticles().get(0));
        }
        // CHECK only reports the open receipt: fiscal state, one item, total 2.40.
        Status status = run(new CloseTask(CloseTask.Action.CHECK));
        assertEquals(Status.State.FISCAL, status.getState());
        assertEquals(BigInteger.ONE, status.getItems());
        assertEquals(new BigDecimal("2.40"), status.getTotal());
        assertEquals(Status.State.NONE, run(new CloseTask(CloseTask.Action.CANCEL)).getState());
        // After annulment the stub no longer holds an open receipt.
        assertNull(fixture.stub.open);
    }

    @Test
    void stornoReceiptAndCreditNoteLandInTheJournal() throws Exception {
        // Each storno of 2.40 takes cash out of the drawer: 10.00 − 2.40 = 7.60, then 7.60 − 2.40
        // = 5.20.
        run(new AmountTask(new BigDecimal("10.00")));
        assertTrue(run(new CancelTask(stornoDocument(Reason.REASON_01, LocalDateTime.of(2026, 11, 28, 9, 30, 15), null))));
        FiscalPrinterStub.Receipt storno = fixture.stub.journal.get(fixture.stub.journal.size() - 1);
        assertTrue(storno.storno);
        assertEquals("Хляб Добруджа", storno.sales.get(0).name);
        assertEquals(List.of("Пресен"), storno.sales.get(0).comments);
        assertEquals(List.of("Благодарим Ви!"), storno.comments);
        assertEquals(new BigDecimal("7.60"), fixture.stub.cash);

        Client client = new Client();
        // An EGN client reaches the stub as client type 1, with its number in the EIK field.
        client.setType(Client.Type.EGN);
        client.setEik("8001011234");
        client.setVat("");
        client.setAddress("София");
        Invoice invoice = new Invoice();
        invoice.setId(new BigInteger("12"));
        invoice.setClient(client);
        assertTrue(run(new CancelTask(stornoDocument(Reason.REASON_03, LocalDateTime.now().minusDays(1), invoice))));
        FiscalPrinterStub.Receipt creditNote = fixture.stub.journal.get(fixture.stub.journal.size() - 1);
        assertEquals("12", creditNote.invoice);
        assertEquals("8001011234", creditNote.eik);
        assertEquals(1, creditNote.clientType);
        assertEquals(new BigDecimal("5.20"), fixture.stub.cash);
    }

    @Test
    void cancelTaskRefusesWhatTheRulesForbid() {
        // Nothing was put into the drawer in this test, and the REASON_01 storno is refused with
        // the cash message.
        Exception e = assertThrows(Exception.class, () -> run(new CancelTask(stornoDocument(Reason.REASON_01, LocalDateTime.now().minusDays(1), null))));
        assertEquals("Недостатъчна касова наличност!", e.getMessage());
        // A document two months old falls after the seventh of the following month, and one dated
        // tomorrow is later than the device clock.
        e = assertThrows(Exception.class, () -> run(new CancelTask(stornoDocument(Reason.REASON_02, LocalDateTime.now().minusMonths(2), null))));
        assertTrue(e.getMessage().contains("до 7-мо число на следващия месец"));
        e = assertThrows(Exception.class, () -> run(new CancelTask(stornoDocument(Reason.REASON_02, LocalDateTime.now().plusDays(1), null))));
        assertEquals("Датата и часът на документа са по-големи от текущите дата и час на фискалното устройство!", e.getMessage());
        // The journal still holds only its two initial documents, so none of the refused stornos
        // was printed.
        assertEquals(2, fixture.stub.journal.size());
    }

    @Test
    void noLicenceOrNoInterfaceStopsTheJob() throws Exception {
        // Removing the key leaves the stub's serial number DT123456 without a licence.
        LicenseManager.getInstance().remove(StubFixture.KEY);
        Exception e = assertThrows(Exception.class, () -> run(new DailyInfoTask()));
        assertEquals("Приложението не намира валиден лиценз за работа с фискално устройство със сериен номер DT123456.", e.getMessage());
        // The licence is still missing, yet a null interface gives the not-configured message, so
        // the interface check comes first.
        Cancellacion.setProperty("interface", null);
        e = assertThrows(Exception.class, () -> run(new DailyInfoTask()));
        assertEquals("Няма конфигурирано фискално устройство.", e.getMessage());
    }

    @Test
    void statusErrorBitsGiveCheckStatusMessages() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", fixture.stub.getPort())) {
            DatecsXDevice device = new DatecsXDevice(socket.getInputStream(), socket.getOutputStream());
            // On a fresh connection without checkStatus, printing document 999 fails with the text
            // derived from the error bits in the stub's status reply.
            Exception e = assertThrows(Exception.class, () -> device.printDocument(999));
            assertEquals("Command is not permitted", e.getMessage());
        }
    }

}
