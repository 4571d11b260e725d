/*
 * Repeats the device jobs on the FP 550, DP-25 and Compact S stub models, where their protocol
 * path differs from the DP-25X. It covers cash moves, daily sums and Z reports, and annulling an
 * open receipt. It also covers reading and stornoing journal documents, partial payment on the FP
 * protocol, credit notes that keep the client type, and the debug read formats. Each test opens
 * its own StubFixture in try-with-resources and reuses the stornoDocument and scan helpers of the
 * DP-25X tests.
 */
package com.norbemex.poc.cancellation.service.task;

import static com.norbemex.poc.cancellation.service.task.StubFixture.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbemex.poc.cancellation.device.DatecsFPDevice;
import com.norbemex.poc.cancellation.device.Device;
import com.norbemex.poc.cancellation.device.communication.CommunicationProtocolFP;
import com.norbemex.poc.cancellation.factory.DeviceFactory;
import com.norbemex.poc.cancellation.model.Article;
import com.norbemex.poc.cancellation.model.Client;
import com.norbemex.poc.cancellation.model.Document;
import com.norbemex.poc.cancellation.model.Invoice;
import com.norbemex.poc.cancellation.model.Reason;
import com.norbemex.poc.cancellation.model.Status;
import com.norbemex.poc.cancellation.model.Tax;
import com.norbemex.poc.cancellation.service.task.debug.ReadEJTask;
import com.norbemex.poc.stub.FiscalPrinterStub;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.Socket;
import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The device jobs on the Datecs FP, ECR and Daisy stand-ins, where their path differs from Datecs X.
 */
class OtherProtocolsJobsTest {

    /**
     * The newest entry in the stub journal, which is the document just printed.
     */
    private static FiscalPrinterStub.Receipt last(StubFixture fixture) {
        return fixture.stub.journal.get(fixture.stub.journal.size() - 1);
    }

    private static Article article(String name, String price) {
        Article article = new Article();
        article.setName(name);
        article.setPrice(new BigDecimal(price));
        // Quantity 1 and tax group B, so the article total equals its price.
        article.setQty(BigDecimal.ONE);
        article.setTax(Tax.B);
        return article;
    }

    @ParameterizedTest
    @ValueSource(strings = {"FP 550", "DP-25", "Compact S"})
    void serviceDailySumsAndAnnulment(String model) throws Exception {
        try (StubFixture fixture = new StubFixture(model)) {
            assertEquals(new BigDecimal("100.00"), run(new AmountTask(new BigDecimal("100"))).get("amount"));
            assertEquals(new BigDecimal("70.00"), run(new AmountTask(new BigDecimal("-30"))).get("amount"));
            // 70.00 + 123386.78 = 123456.78, a drawer amount with six digits before the point.
            assertEquals(new BigDecimal("123456.78"), run(new AmountTask(new BigDecimal("123386.78"))).get("amount"));
            assertEquals(new BigDecimal("19.30"), run(new DailyInfoTask()).get("totalAmount"));
            // Setting slot 7 of the daily sums raises the total by exactly that amount: 19.30 +
            // 123456.78 = 123476.08.
            fixture.stub.dailySums[7] = new BigDecimal("123456.78");
            assertEquals(new BigDecimal("123476.08"), run(new DailyInfoTask()).get("totalAmount"));
            run(new DailyReportTask(true, false, false));
            assertEquals(new BigDecimal("0.00"), run(new DailyInfoTask()).get("totalAmount"));
            // The socket closes at the end of this block, leaving a receipt with two sales open
            // for CloseTask.
            try (Socket socket = new Socket("127.0.0.1", fixture.stub.getPort())) {
                Device device = DeviceFactory.newInstance(model, socket.getInputStream(), socket.getOutputStream());
                device.checkStatus();
                Document document = DatecsXJobsTest.stornoDocument(Reason.REASON_02, LocalDateTime.now().minusHours(1), null);
                device.openDocument(1, "0000", document);
                device.sale(document.getArticles().get(0));
                device.sale(article("Телевизор", "123456.78"));
            }
            Status status = run(new CloseTask(CloseTask.Action.CHECK));
            assertEquals(BigInteger.TWO, status.getItems());
            // 1.20 × 2.000 = 2.40 plus 123456.78 gives 123459.18 over two items.
            assertEquals(new BigDecimal("123459.18"), status.getTotal());
            assertEquals(Status.State.NONE, run(new CloseTask(CloseTask.Action.CANCEL)).getState());
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"FP 550", "DP-25", "Compact S"})
    void readsAReceiptPrintsItsCopyAndStornoesIt(String model) throws Exception {
        try (StubFixture fixture = new StubFixture(model)) {
            run(new AmountTask(new BigDecimal("50.00")));
            Document read = run(new ReadNoteTask(ReadNoteTask.Action.READ, 1));
            assertEquals(List.of("Хляб Добруджа", "Мляко 3%"), read.getArticles().stream().map(Article::getName).collect(Collectors.toList()));
            assertEquals(List.of(Tax.B, Tax.B), read.getArticles().stream().map(Article::getTax).collect(Collectors.toList()));
            assertEquals(List.of("Пресен"), read.getArticles().get(0).getComments());
            assertEquals("DT123456-0001-0000001", read.getUNP());
            assertEquals("02123456", read.getFmin());
            assertEquals(LocalDateTime.of(2026, 11, 28, 9, 30, 15), read.getDateTime());
            assertEquals(new BigDecimal("4.90"), read.getTotal());
            run(new ReadNoteTask(ReadNoteTask.Action.PRINT, 1));
            assertTrue(fixture.paper().contains("КОПИЕ НА БОН"));

            // The read document is stornoed as it was read, with only a reason added.
            read.setReason(Reason.REASON_01);
            assertTrue(run(new CancelTask(read)));
            assertEquals(List.of("Хляб Добруджа", "Мляко 3%"), last(fixture).sales.stream().map(s -> s.name).collect(Collectors.toList()));
            // The reference joins the seven-digit number, the date and time as dd-MM-yy HH:mm:ss,
            // and the FMIN.
            assertTrue(last(fixture).stornoOf.contains("0000001/28-11-26 09:30:15 ФП 02123456"));

            // Invoice 2 goes through the QR path; the drawer ends at 50.00 − 4.90 − 14.40 = 30.70.
            assertTrue(run(new EJCancelTask(DatecsXJournalTest.scan("02123456*0000002*2026-11-28*10:05:40*14.40", true))));
            assertEquals(List.of("Вино червено", "Вестник"), last(fixture).sales.stream().map(s -> s.name).collect(Collectors.toList()));
            assertEquals("123456789", last(fixture).eik);
            assertEquals(new BigDecimal("30.70"), fixture.stub.cash);

            // Adds document 9 with one sale of 123456.78 to the stub journal, so reading it back
            // checks that a six-digit price keeps its value as price and total.
            FiscalPrinterStub.Sale sale = new FiscalPrinterStub.Sale();
            sale.name = "Телевизор";
            sale.tax = 1;
            sale.price = new BigDecimal("123456.78");
            sale.qty = new BigDecimal("1.000");
            FiscalPrinterStub.Receipt receipt = new FiscalPrinterStub.Receipt();
            receipt.number = 9;
            receipt.dateTime = LocalDateTime.of(2026, 11, 29, 11, 0);
            receipt.unp = "DT123456-0001-0000009";
            receipt.sales.add(sale);
            fixture.stub.journal.add(receipt);
            Document expensive = run(new ReadNoteTask(ReadNoteTask.Action.READ, 9));
            assertEquals(new BigDecimal("123456.78"), expensive.getArticles().get(0).getPrice());
            assertEquals(new BigDecimal("123456.78"), expensive.getTotal());
        }
    }

    @Test
    void paymentOfAnAmountLeavesTheRestToPay() throws Exception {
        try (StubFixture fixture = new StubFixture("FP 550"); Socket socket = new Socket("127.0.0.1", fixture.stub.getPort())) {
            fixture.stub.cash = new BigDecimal("10.00");
            CommunicationProtocolFP protocol = new CommunicationProtocolFP(socket.getInputStream(), socket.getOutputStream());
            DatecsFPDevice device = new DatecsFPDevice(protocol);
            device.checkStatus();
            device.openDocument(1, "0000", DatecsXJobsTest.stornoDocument(Reason.REASON_02, LocalDateTime.now().minusHours(1), null));
            device.sale(article("Хляб Добруджа", "2.40"));
            // The receipt is 2.40; paying 1.00 leaves 1.40, returned after "D+" as 140 in
            // hundredths.
            assertEquals("D+140", protocol.payment(new BigDecimal("1.00")));
            // A zero payment is answered with D+0.
            assertEquals("D+0", protocol.payment(BigDecimal.ZERO));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"FP 550", "DP-25"})
    void creditNoteKeepsTheClientsType(String model) throws Exception {
        // Runs on FP 550 and DP-25 only; an EGN client must come out as client type 1 with its
        // number as EIK.
        try (StubFixture fixture = new StubFixture(model)) {
            run(new AmountTask(new BigDecimal("10.00")));
            Client client = new Client();
            client.setType(Client.Type.EGN);
            client.setEik("8001011234");
            client.setVat("");
            Invoice invoice = new Invoice();
            invoice.setId(new BigInteger("12"));
            invoice.setClient(client);
            assertTrue(run(new CancelTask(DatecsXJobsTest.stornoDocument(Reason.REASON_02, LocalDateTime.now().minusDays(1), invoice))));
            assertEquals("12", last(fixture).invoice);
            assertEquals("8001011234", last(fixture).eik);
            assertEquals(1, last(fixture).clientType);
        }
    }

    @Test
    void debugReadOnAnEcrModel() throws Exception {
        try (StubFixture fixture = new StubFixture("DP-25")) {
            List<String> content = run(new ReadEJTask(1));
            assertTrue(content.get(0).endsWith("DT123456,02123456"));
            // ECR rows are comma-separated; the record carries price, quantity and value as 120,
            // 2000 and 240, that is 1.20, 2.000 and 2.40 without decimal points.
            assertTrue(content.contains("P,Хляб Добруджа  2.000 x 1.20  2.40 Б"));
            assertTrue(content.contains("P,4,120,2000,240,2,Хляб Добруджа"));
        }
    }

    @Test
    void debugReadOnADaisyModel() throws Exception {
        try (StubFixture fixture = new StubFixture("Compact S")) {
            // Document 2 is the invoice, so the rows include a client row with 123456789.
            List<String> content = run(new ReadEJTask(2));
            assertTrue(content.get(0).startsWith("Compact S,"));
            assertTrue(content.contains("Вино червено  1.000 x 12.90  12.90 Б"));
            // Daisy rows are tab-separated and begin with a record letter.
            assertTrue(content.contains("C\t123456789"));
            assertTrue(content.contains("S\tВестник\t1.000\t150"));
        }
    }

}
