/*
 * Drives a fiscal printer through a CommunicationProtocol. Each public operation sends one or more
 * commands and then passes the protocol's last six-byte status to checkStatus, which turns set
 * error bits into IOExceptions. Text replies are parsed with regular expressions into amounts,
 * converted from hundredths to two decimals, or into Status and Document objects. The device
 * identity (fdin, fmin, model) is read from diagnostic info on first use and cached in fields. A
 * receipt is built by openDocument, then sale for each article, then closeDocument; sale and
 * closeDocument refuse to run unless the last status shows an open fiscal receipt.
 */
package com.norbemex.poc.cancellation.device;

import com.norbemex.poc.cancellation.device.communication.CommunicationProtocol;
import com.norbemex.poc.cancellation.device.communication.CommunicationProtocolFP;
import com.norbemex.poc.cancellation.model.Article;
import com.norbemex.poc.cancellation.model.Client;
import com.norbemex.poc.cancellation.model.Document;
import com.norbemex.poc.cancellation.model.Invoice;
import com.norbemex.poc.cancellation.model.ScanDocument;
import com.norbemex.poc.cancellation.model.Status;
import com.norbemex.poc.cancellation.model.Tax;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class DatecsFPDevice implements Device {

    /**
     * The diagnostic reply has six comma-separated fields, of which only the first two and the
     * last two are captured. The fdin must be two capital letters plus six digits and the fmin
     * eight digits, or nothing is cached. The greedy model group absorbs any extra commas.
     */
    private static final Pattern DEVICE_INFO_PATTERN = Pattern.compile("(?<model>.+),(?<version>.*),.*,.*,(?<fdin>[A-Z]{2}\\d{6}),(?<fmin>\\d{8})");
    /**
     * The service reply starts with P and three signed integers; only the first, the cash amount
     * in hundredths, is read.
     */
    private static final Pattern CASH_AMOUNT_PATTERN = Pattern.compile("P,(?<amount>[+-]\\d+),([+-]\\d+),([+-]\\d+)");
    /**
     * Reply for an open receipt: a literal 1, a four-digit item count, a signed amount in
     * hundredths, and an optional tender amount that is matched but never read.
     */
    private static final Pattern LAST_DOCUMENT_STATUS_PATTERN = Pattern.compile("1,(?<items>\\d{4}),(?<amount>[+-]\\d+)(,(?<tender>[+-]\\d+))?");
    /**
     * Two-digit years are used for the clock reply in getDateTime; four-digit years for the dates
     * inside document records in readDocument.
     */
    protected static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("dd-MM-yy HH:mm:ss");
    protected static final DateTimeFormatter FULLDATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
    /**
     * Divisor that turns integer amounts in hundredths into currency units.
     */
    protected static final BigDecimal HUNDRED = new BigDecimal("100");
    protected static final BigDecimal THOUSAND = new BigDecimal("1000");

    /**
     * Fixed at construction; every command and every status read goes through it.
     */
    protected final CommunicationProtocol protocol;
    /**
     * Null until a diagnostic reply matches DEVICE_INFO_PATTERN, so a non-matching reply leaves
     * them null and each getter repeats the read on every call.
     */
    private String fdin, fmin, modelId;

    public DatecsFPDevice(InputStream input, OutputStream output) {
        // Raw streams are wrapped in the FP protocol, which also enables the ScanDocument branch
        // of openDocument.
        protocol = new CommunicationProtocolFP(input, output);
    }

    public DatecsFPDevice(CommunicationProtocol protocol) {
        this.protocol = protocol;
    }

    /**
     * Rejects any status whose length is not six, then throws on the first error bit found, in the
     * order of the checks below. A status with none of the checked bits set passes silently.
     */
    protected void checkStatus(byte[] status) throws IOException {
        if (status.length != 6) {
            throw new IOException("Статусът на фискалното устройство не е валиден.");
        }
        // The detailed error bits are only inspected when the summary bit 5 of the byte is set
        if (check(status[0], 5)) {
            if (check(status[0], 4)) {
                throw new IOException("Механизмът на печатащото устройство има неизправност.");
            }
            if (check(status[0], 1)) {
                throw new IOException("Кодът на получената команда е невалиден.");
            }
            if (check(status[0], 0)) {
                throw new IOException("Получените данни имат синктактична грешка.");
            }
            if (check(status[1], 3)) {
                throw new IOException("Слаба батерия (Часовникът за реално време е в състояние RESET).");
            }
            if (check(status[1], 2)) {
                throw new IOException("Извършено е зануляване на оперативната памет.");
            }
            if (check(status[1], 1)) {
                throw new IOException("Изпълнението на командата не е позволено в текущия фискален режим.");
            }
            if (check(status[2], 0)) {
                throw new IOException("Свършила е хартията.");
            }
        }
        // The same gating applies to the fiscal-memory group: bit 5 of byte 4 must be set before
        // the bits of bytes 4 and 5 are examined.
        if (check(status[4], 5)) {
            if (check(status[4], 4)) {
                throw new IOException("Фискалната памет е пълна.");
            }
            if (check(status[4], 0)) {
                throw new IOException("Грешка при запис във фискалната памет.");
            }
            if (check(status[5], 2)) {
                throw new IOException("Последният запис във фискалната памет не е успешен.");
            }
            if (check(status[5], 0)) {
                throw new IOException("Фискалната памет е установена в режим READONLY.");
            }
        }
    }

    @Override
    public byte[] getLastStatus() {
        return protocol.getLastStatus();
    }

    /**
     * Fills all three cached fields from one diagnostic reply. The status is checked before
     * parsing, so a device error surfaces as an IOException instead of leaving the fields empty.
     */
    private void readDeviceInfo() throws IOException {
        String diagnosticInfo = protocol.getDiagnosticInfo();
        checkStatus(protocol.getLastStatus());

        Matcher matcher = DEVICE_INFO_PATTERN.matcher(diagnosticInfo);
        if (matcher.matches()) {
            fdin = matcher.group("fdin");
            fmin = matcher.group("fmin");
            modelId = matcher.group("model") + " " + matcher.group("version");
        }
    }

    /**
     * Shared by the three cash methods: getCashAmount passes null, cashAmountIn a non-negative
     * amount and cashAmountOut a non-positive one. Returns null when the reply does not match
     * CASH_AMOUNT_PATTERN.
     */
    private BigDecimal service(BigDecimal amount) throws IOException {
        String serviceResponse = protocol.service(amount);
        checkStatus(protocol.getLastStatus());

        BigDecimal net = null;
        Matcher matcher = CASH_AMOUNT_PATTERN.matcher(serviceResponse);
        if (matcher.matches()) {
            // Example: "+12345" divided by 100 is 123.45, and setScale(2) gives "-500" the form
            // -5.00 instead of -5.
            net = new BigDecimal(matcher.group("amount")).divide(HUNDRED).setScale(2);
        }
        return net;
    }

    @Override
    public String getFdin() throws IOException {
        // Lazy read; the first call to any of the three identity getters loads all three fields.
        if (fdin == null) {
            readDeviceInfo();
        }
        return fdin;
    }

    @Override
    public String getFmin() throws IOException {
        if (fmin == null) {
            readDeviceInfo();
        }
        return fmin;
    }

    @Override
    public String getModelId() throws IOException {
        if (modelId == null) {
            readDeviceInfo();
        }
        return modelId;
    }

    @Override
    public void checkStatus() throws IOException {
        // The request is sent only to refresh the last status, which is then validated; its reply
        // is discarded.
        protocol.getCurrentStatus();
        checkStatus(protocol.getLastStatus());
    }

    @Override
    public LocalDateTime getDateTime() throws IOException {
        String dateTime = protocol.getDateTime();
        checkStatus(protocol.getLastStatus());
        // A reply not in dd-MM-yy HH:mm:ss form throws an unchecked DateTimeParseException after
        // the status check has passed.
        return LocalDateTime.parse(dateTime, DATE_TIME_FORMATTER);
    }

    @Override
    public BigDecimal getCashAmount() throws IOException {
        return service(null);
    }

    @Override
    public BigDecimal cashAmountIn(BigDecimal amount) throws IOException {
        // abs makes the argument non-negative whatever sign the caller used; cashAmountOut negates
        // it, so the two directions differ only in sign.
        return service(amount.abs());
    }

    @Override
    public BigDecimal cashAmountOut(BigDecimal amount) throws IOException {
        return service(amount.abs().negate());
    }

    @Override
    public Status isOpenDocument() throws IOException {
        // Works from the status left by the previous command rather than requesting a new one.
        byte[] lastStatus = protocol.getLastStatus();
        checkStatus(lastStatus);
        // Byte 2: bit 3 marks an open fiscal receipt, bit 5 an open non-fiscal one
        if (check(lastStatus[2], 3)) {
            String lastDocumentStatus = protocol.getLastDocumentStatus();
            checkStatus(protocol.getLastStatus());
            Matcher matcher = LAST_DOCUMENT_STATUS_PATTERN.matcher(lastDocumentStatus);
            // Example: "1,0003,+1500" gives FISCAL with 3 items and 15.00. A reply that does not
            // match falls through and returns NONE.
            if (matcher.matches()) {
                BigInteger items = new BigInteger(matcher.group("items"));
                BigDecimal amount = new BigDecimal(matcher.group("amount")).divide(HUNDRED).setScale(2);
                return new Status(Status.State.FISCAL, items, amount);
            }
        } else {
            if (check(lastStatus[2], 5)) {
                return Status.NOT_FISCAL;
            }
        }
        return Status.NONE;
    }

    @Override
    public Status cancelDocument() throws IOException {
        byte[] lastStatus = protocol.getLastStatus();
        // The action is chosen from the status of the previous command: an open fiscal receipt is
        // cancelled, an open non-fiscal one is closed, and otherwise no command is sent.
        if (check(lastStatus[2], 3)) {
            protocol.cancelDocument();
        } else {
            if (check(lastStatus[2], 5)) {
                protocol.closeDocument();
            }
        }
        checkStatus(protocol.getLastStatus());
        // A fresh check reports whatever is still open after the action.
        return isOpenDocument();
    }

    @Override
    public Document readDocument(Integer number) throws IOException {
        // Two passes over the device's records for this number. Structured records tagged U, R, T,
        // I, D, Q and Z fill the UNP, articles, total, invoice and date; then the printed text
        // lines tagged P fill the text and the fmin. getFdin runs first because the fmin pattern
        // is built from the document's fdin.
        Document document = new Document(number);
        document.setFdin(getFdin());

        List<String> lines = protocol.readDocument(number, this::checkStatus);

        if ("F".equals(lines.get(0))) {
        }
        Pattern unpPattern = Pattern.compile("U,(?<unp>.*),\\d+,\\d+,\\d+,\\d+");
        // Tax group 1 to 8, rate, price, quantity, discount, line total and name. Only the name,
        // price, quantity and tax are used; the name comes last and is greedy, so it may contain
        // commas.
        Pattern articlePattern = Pattern.compile("R,(?<tax>[1-8]),(?<rate>\\d+\\.?\\d*),(?<price>-?\\d+\\.?\\d*),(?<qty>-?\\d+\\.?\\d*),(?<discount>-?\\d+\\.?\\d*),(?<total>-?\\d+\\.?\\d*),(?<name>.*)");
        // The ninth comma-separated field is the document total; one to eight trailing numeric
        // fields follow.
        Pattern totalPattern = Pattern.compile("T,\\d+,-?\\d+\\.?\\d*,\\d+,-?\\d+\\.?\\d*,\\d+,-?\\d+\\.?\\d*,\\d+,(?<total>-?\\d+\\.?\\d*)(,\\d+\\.?\\d*){1,8}");
        Pattern invoicePattern = Pattern.compile("I,(?<invoiceId>\\d+),(?<pin>\\d+),(?<type>[0-3])");
        Pattern documentDatesPattern = Pattern.compile("D,(?<open>\\d{2}-\\d{2}-\\d{4} \\d{2}:\\d{2}:\\d{2}),(?<close>\\d{2}-\\d{2}-\\d{4} \\d{2}:\\d{2}:\\d{2})");
        Pattern quickReportPattern = Pattern.compile("Q,\\d+,(?<date>\\d{2}-\\d{2}-\\d{4} \\d{2}:\\d{2}:\\d{2}),[-+]?\\d+\\.\\d{2},\\d+");
        Pattern zReportPattern = Pattern.compile("Z,\\d+,\\d+,\\d+,(?<date>\\d{2}-\\d{2}-\\d{4} \\d{2}:\\d{2}:\\d{2}),\\d+\\.\\d{2},\\d+,\\d+");
        LinkedList<Article> articles = new LinkedList<>();
        // Each line is tried against every pattern on its own, so a later matching line overwrites
        // an earlier value such as the total or the date.
        lines.stream().forEach((line) -> {
            System.out.println(line);

            Matcher unpMatcher = unpPattern.matcher(line);
            if (unpMatcher.matches()) {
                document.setUNP(unpMatcher.group("unp"));
            }

            Matcher articleMatcher = articlePattern.matcher(line);
            if (articleMatcher.matches()) {
                Article article = new Article();
                article.setName(articleMatcher.group("name"));
                // setScale without a rounding mode throws ArithmeticException for a price with
                // more than two decimals or a quantity with more than three.
                article.setPrice(new BigDecimal(articleMatcher.group("price")).setScale(2));
                article.setQty(new BigDecimal(articleMatcher.group("qty")).setScale(3));
                Tax tax;
                // The regex allows only digits 1 to 8, which map to A to H; this is the inverse of
                // the mapping in sale.
                switch (articleMatcher.group("tax")) {
                    case "1":
                        tax = Tax.A;
                        break;
                    case "2":
                        tax = Tax.B;
                        break;
                    case "3":
                        tax = Tax.C;
                        break;
                    case "4":
                        tax = Tax.D;
                        break;
                    case "5":
                        tax = Tax.E;
                        break;
                    case "6":
                        tax = Tax.F;
                        break;
                    case "7":
                        tax = Tax.G;
                        break;
                    case "8":
                        tax = Tax.H;
                        break;
                    default:
                        tax = null;
                }
                article.setTax(tax);
                articles.add(article);
            }

            Matcher totalMatcher = totalPattern.matcher(line);
            if (totalMatcher.matches()) {
                document.setTotal(new BigDecimal(totalMatcher.group("total")).setScale(2));
            }

            Matcher invoiceMatcher = invoicePattern.matcher(line);
            if (invoiceMatcher.matches()) {
                Client client = new Client();
                Client.Type type;
                // The regex allows only digits 0 to 3, which select the client identifier kind;
                // this is the inverse of the mapping in closeDocument.
                switch (Integer.valueOf(invoiceMatcher.group("type"))) {
                    case 0:
                        type = Client.Type.BULSTAT;
                        break;
                    case 1:
                        type = Client.Type.EGN;
                        break;
                    case 2:
                        type = Client.Type.PERSONAL_ID;
                        break;
                    case 3:
                        type = Client.Type.SERVICE_NUMBER;
                        break;
                    default:
                        type = null;
                }
                client.setType(type);
                client.setEik(invoiceMatcher.group("pin"));
                Invoice invoice = new Invoice();
                invoice.setId(new BigInteger(invoiceMatcher.group("invoiceId")));
                invoice.setClient(client);
                document.setInvoice(invoice);
            }

            Matcher documentDatesMatcher = documentDatesPattern.matcher(line);
            if (documentDatesMatcher.matches()) {
                // Only the opening time of the D record is kept; Q and Z report records supply
                // their own date.
                document.setDateTime(LocalDateTime.parse(documentDatesMatcher.group("open"), FULLDATE_TIME_FORMATTER));
            }

            Matcher quickReportMatcher = quickReportPattern.matcher(line);
            if (quickReportMatcher.matches()) {
                document.setDateTime(LocalDateTime.parse(quickReportMatcher.group("date"), FULLDATE_TIME_FORMATTER));
            }

            Matcher zReportMatcher = zReportPattern.matcher(line);
            if (zReportMatcher.matches()) {
                document.setDateTime(LocalDateTime.parse(zReportMatcher.group("date"), FULLDATE_TIME_FORMATTER));
            }
        });

        List<String> textLines = protocol.readTextDocument(number, this::checkStatus);

        // A first line of F means the number is missing from the control tape; the message pads
        // the number to seven digits, for example 42 becomes 0000042.
        if ("F".equals(textLines.get(0))) {
            throw new IOException(String.format("Документ %07d не е намерен в контролната лента на фискално устройство %s", number, getFdin()));
        }
        Pattern textPattern = Pattern.compile("P,(?<text>.*)");
        // Matches a text line holding the fdin, one or more spaces and eight digits, with optional
        // spaces around them; the fdin is inserted into the regex as is.
        Pattern fminPattern = Pattern.compile(String.format(" *%s +(?<fmin>\\d{8}) *", document.getFdin()));
        // Only P lines survive, with the "P," prefix stripped; the peek sets the fmin on the
        // document as a side effect while the list is collected.
        List<String> text = textLines.stream().peek(System.out::println).map((textLine) -> {
            return textPattern.matcher(textLine);
        }).filter((matcher) -> matcher.matches()).map((matcher) -> {
            return matcher.group("text");
        }).peek((line) -> {
            Matcher matcher = fminPattern.matcher(line);
            if (matcher.matches()) {
                document.setFmin(matcher.group("fmin"));
            }
        }).collect(Collectors.toList());

        // Articles are attached only after both passes, in the order their R records appeared.
        document.setArticles(articles);
        document.setText(text);

        return document;
    }

    @Override
    public void printDocument(Integer number) throws IOException {
        protocol.printDocument(number);
        // Output commands return nothing; only the status is validated.
        checkStatus(protocol.getLastStatus());
    }

    @Override
    public void printTest() throws IOException {
        protocol.printTest();
        checkStatus(protocol.getLastStatus());
    }

    @Override
    public String openDocument(int operator, String password, Document document) throws IOException {
        int code;
        // Reasons map to device codes as REASON_01 to 1, REASON_02 to 0 and REASON_03 to 2; any
        // other reason throws an error before any command is sent.
        switch (document.getReason()) {
            case REASON_01:
                code = 1;
                break;
            case REASON_02:
                code = 0;
                break;
            case REASON_03:
                code = 2;
                break;
            default:
                throw new IncompatibleClassChangeError();
        }
        // A document without a UNP is sent with a fixed default string in that field.
        String unp = document.getUNP() != null ? document.getUNP() : "OO000000-0000-0000000";
        BigInteger invoiceId = null;
        if (document.getInvoice() != null) {
            invoiceId = document.getInvoice().getId();
        }
        // A ScanDocument on the FP protocol uses the narrower overload, with the id as an int and
        // no date, fmin or UNP. Every other combination sends the full reference data of the
        // document being referred to.
        if (document instanceof ScanDocument && protocol instanceof CommunicationProtocolFP) {
            String openDocument = ((CommunicationProtocolFP) protocol).openDocument(operator, password, 1, document.getId().intValue(), code, invoiceId);
            checkStatus(protocol.getLastStatus());
            return openDocument;
        } else {
            String openDocument = protocol.openDocument(operator, password, 1, document.getId(), code, document.getDateTime(), document.getFmin(), unp, invoiceId);
            checkStatus(protocol.getLastStatus());
            return openDocument;
        }
    }

    @Override
    public String sale(Article article) throws IOException {
        // Byte 2 bit 3 of the last status must show an open fiscal receipt; otherwise nothing is
        // sent.
        if (!check(protocol.getLastStatus()[2], 3)) {
            throw new IOException("Няма отворен фоскален бон!");
        }

        // Comment lines print before the item they belong to.
        for (String comment : article.getComments()) {
            protocol.print(comment);
        }

        int code;
        String name = article.getName();
        BigDecimal qty = article.getQty().abs();
        // A negative quantity becomes a positive quantity with a negative price: qty -2 and price
        // 5.00 give qty 2 and price -5.00. A negative price with a positive quantity passes
        // unchanged.
        BigDecimal price = article.getQty().signum() == -1 ? article.getPrice().abs().negate() : article.getPrice();
        // Tax groups A to H map to codes 1 to 8, the same codes readDocument decodes.
        switch (article.getTax()) {
            case A:
                code = 1;
                break;
            case B:
                code = 2;
                break;
            case C:
                code = 3;
                break;
            case D:
                code = 4;
                break;
            case E:
                code = 5;
                break;
            case F:
                code = 6;
                break;
            case G:
                code = 7;
                break;
            case H:
                code = 8;
                break;
            default:
                throw new IncompatibleClassChangeError();
        }

        String saleResponse = protocol.sale(name, qty, price, code);
        checkStatus(protocol.getLastStatus());

        return saleResponse;
    }

    @Override
    public String closeDocument(List<String> comments, Client client) throws IOException {
        if (!check(protocol.getLastStatus()[2], 3)) {
            throw new IOException("Няма отворен фоскален бон!");
        }

        for (String comment : comments) {
            protocol.print(comment);
        }

        int code;
        protocol.payment(BigDecimal.ZERO);
        checkStatus(protocol.getLastStatus());

        if (client != null) {
            switch (client.getType()) {
                case BULSTAT:
                    code = 0;
                    break;
                case EGN:
                    code = 1;
                    break;
                case PERSONAL_ID:
                    code = 2;
                    break;
                case SERVICE_NUMBER:
                    code = 3;
                    break;
                default:
                    throw new IncompatibleClassChangeError();
            }
            protocol.printInvoiceData(code, client.getEik(), client.getVat(), client.getSellerName(), client.getReceiverName(), client.getBuyerName(), client.getAddressRows());

            checkStatus(protocol.getLastStatus());
        }

        String closeResponse = protocol.closeDocument();
        checkStatus(protocol.getLastStatus());
        return closeResponse;
    }

    @Override
    public BigDecimal getDailyReportInfo() throws IOException {
        // Sums the eight positive amounts in hundredths; for example "+100" and seven "+0" give
        // 1.00. A reply with fewer fields or a negative field does not match and yields zero.
        String dailyReportInfo = protocol.getDailyReportInfo();
        checkStatus(protocol.getLastStatus());

        BigDecimal total = BigDecimal.ZERO;

        Matcher matcher = Pattern.compile("(\\+\\d+),(\\+\\d+),(\\+\\d+),(\\+\\d+),(\\+\\d+),(\\+\\d+),(\\+\\d+),(\\+\\d+)").matcher(dailyReportInfo);
        if (matcher.matches()) {
            for (int i = 1; i <= matcher.groupCount(); i++) {
                total = total.add(new BigDecimal(matcher.group(i)).divide(HUNDRED).setScale(2));
            }
        }

        return total;
    }

    @Override
    public String dailyReport(boolean closeFiscalDay, boolean reportByItems, boolean reportByDepartments) throws IOException {
        // Each report command only forwards its arguments to the protocol, validates the resulting
        // status and returns the raw reply.
        String dailyReportResponse = protocol.dailyReport(closeFiscalDay, reportByItems, reportByDepartments);
        checkStatus(protocol.getLastStatus());
        return dailyReportResponse;
    }

    @Override
    public String reportByDate(LocalDate fromDate, LocalDate toDate, boolean detailed) throws IOException {
        String reportByDateResponse = protocol.reportByDate(fromDate, toDate, detailed);
        checkStatus(protocol.getLastStatus());
        return reportByDateResponse;
    }

    @Override
    public String reportByBlock(Integer fromBlock, Integer toBlock, boolean detailed) throws IOException {
        String reportByBlockResponse = protocol.reportByBlock(fromBlock, toBlock, detailed);
        checkStatus(protocol.getLastStatus());
        return reportByBlockResponse;
    }
}
