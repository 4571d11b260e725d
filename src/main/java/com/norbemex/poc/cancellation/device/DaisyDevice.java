/*
 * Drives a fiscal device through a CommunicationProtocolAZ built from the given streams, and
 * implements Device by turning its text replies into amounts, Status values and Document objects.
 * After nearly every protocol call, checkStatus(byte[]) examines the six-byte status from that
 * exchange and throws IOException when an error flag is set. fdin, fmin and modelId are cached
 * from one diagnostic query, made on first use. A receipt is built by calling openDocument, then
 * sale once per article, then closeDocument. sale and closeDocument refuse to run unless the last
 * status reports an open fiscal receipt.
 */
package com.norbemex.poc.cancellation.device;

import com.norbemex.poc.cancellation.device.communication.CommunicationProtocol;
import com.norbemex.poc.cancellation.device.communication.CommunicationProtocolAZ;
import com.norbemex.poc.cancellation.model.Article;
import com.norbemex.poc.cancellation.model.Client;
import com.norbemex.poc.cancellation.model.Document;
import com.norbemex.poc.cancellation.model.Invoice;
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

public class DaisyDevice implements Device {
    
    /**
     * fdin is two capital letters plus six digits and fmin is eight digits, both at the end of the
     * reply. Because model is greedy, it takes everything before the fourth comma ahead of fdin:
     * "M1,X,Y,Z,AB123456,12345678" gives model "M1".
     */
    private static final Pattern DEVICE_INFO_PATTERN = Pattern.compile("(?<model>.+),.*,.*,.*,(?<fdin>[A-Z]{2}\\d{6}),(?<fmin>\\d{8})");
    /**
     * A reply such as "P,125.50,0,0" yields the amount 125.50; the two trailing fields are
     * ignored.
     */
    private static final Pattern CASH_AMOUNT_PATTERN = Pattern.compile("P,(?<amount>\\d*\\.?\\d*),.*,.*");
    /**
     * The item count is plain, but the amount is in hundredths, so "1,3,1250" means 3 items
     * totalling 12.50. The tender and remainder fields are optional and are not read.
     */
    private static final Pattern LAST_DOCUMENT_STATUS_PATTERN = Pattern.compile("[12],(?<items>\\d+),(?<amount>\\d+)(,(?<tender>\\d+),(?<remainder>\\d+))?");
    /**
     * Journal header line: D, the document id and a four-digit-year timestamp, four numeric
     * fields, then the UNP and invoice number, either of which may be empty, and an optional tail
     * of three fields.
     */
    private static final Pattern DOCUMENT_HEADER_PATTERN = Pattern.compile("D\t(?<documentId>\\d+) (?<date>\\d{2}\\.\\d{2}\\.\\d{4} \\d{2}\\:\\d{2}\\:\\d{2})\t(\\d+)\t(\\d+)\t(\\d+)\t(\\d+)\t(?<unp>[A-Za-z0-9\\-]*)\t(?<invoiceId>\\d*)(\t(\\d*)\t(\\d+)\t(\\d+))?");
    /**
     * Two-digit year, used only by getDateTime; readDocument parses journal dates with its own
     * four-digit-year formatter.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("dd.MM.yy HH:mm:ss");
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * Every device exchange goes through this field, and getLastStatus reads the status left by
     * the most recent one.
     */
    protected final CommunicationProtocol protocol;

    // Evaluate lazily
    private String fdin;
    private String fmin;
    /**
     * A single readDeviceInfo call fills all three fields together. If the diagnostic reply does
     * not match, they stay null and each getter queries the device again on its next call.
     */
    private String modelId;

    /**
     * Constructor for device connected with protocol AZ
     *
     * @param inputStream data input from the device
     * @param outputStream data output to the device
     */
    public DaisyDevice(InputStream inputStream, OutputStream outputStream) {
        // The AZ protocol is fixed here; subclasses reach it through the protected protocol field.
        this.protocol = new CommunicationProtocolAZ(inputStream, outputStream);
    }

    /**
     * Checks daisy status and throws proper exception if exists. Works with statuses which are arrays of 6 bytes.
     *
     * @param status - the <code>status</code> of device
     * @throws IOException if the argument <code>status</code> is invalid
     */
    protected void checkStatus(byte[] status) throws IOException {
        // Any length other than six is rejected before a single byte is indexed, so the fixed
        // indexes below are in range.
        if(status.length != 6) {
            throw new IOException("Статусът на фискалното устройство не е валиден.");
        }
        
        // Syntax or logical errors
        if(check(status[0], 5)) {
            if(check(status[0], 1)) {
                throw new IOException("Невалидна команда");
            }
            if(check(status[0], 0)) {
                throw new IOException("Синтактична грешка");
            }
            if(check(status[1], 4)) {
                throw new IOException("Неизвестна грешка #1.4");
            }
            if(check(status[1], 3)) {
                throw new IOException("Неизвестна грешка #1.3");
            }
            if(check(status[1], 2)) {
                throw new IOException("Нулиран RAM");
            }
            if(check(status[1], 1)) {
                throw new IOException("Неразрешена команда в текущия режим");
            }
            if(check(status[2], 0)) {
                throw new IOException("Няма хартия");
            }
        }

        // Fiscal memory
        if(check(status[4], 5)) {
            if(check(status[4], 4)) {
                throw new IOException("Пълна ФП");
            }
            if(check(status[4], 0)) {
                throw new IOException("Грешка при запис във ФП");
            }
            if(check(status[5], 2)) {
                throw new IOException("Неизвестна грешка #5.2");
            }
            if(check(status[5], 0)) {
                throw new IOException("Препълнена ФП");
            }
        }

        // FU errors
        if(check(status[3], 7)) {
            // Masking with 0x7F drops the top bit and leaves a code from 0 to 127; a byte of 0x85
            // gives code 5.
            int fuErrorCode = status[3] & 0x7F;
            
            // A zero code is not reported, even when the test on byte 3 passed.
            if(fuErrorCode > 0) {
                throw new IOException("Номер грешка на ФУ: " + fuErrorCode);
            }
        }
    }
    
    /**
     * Returns the <code>status</code> from the device
     * This method does NOT throw <code>IOException</code> it just returns the status and does NOT check it!
     *
     * @return the <code>status</code> from the device
     */
    @Override
    public byte[] getLastStatus() {
        return protocol.getLastStatus();
    }
    
    private void readDeviceInfo() throws IOException {
        String response = protocol.getDiagnosticInfo();
        // Status is checked before parsing, so a device error surfaces as an IOException instead
        // of an unmatched reply.
        checkStatus(protocol.getLastStatus());
        
        Matcher matcher = DEVICE_INFO_PATTERN.matcher(response);
        
        // If the reply does not match, the fields keep their previous values, which are null on
        // first use.
        if(matcher.matches()) {
            fdin = matcher.group("fdin");
            fmin = matcher.group("fmin");
            modelId = matcher.group("model");
        }
    }
    
    /**
     * The sign of amount picks the operation, as the callers show: zero only reads the cash
     * amount, positive pays in, negative pays out. Returns null when the reply does not match.
     */
    private BigDecimal cashAmount(BigDecimal amount) throws IOException {
        String response = protocol.service(amount);
        checkStatus(protocol.getLastStatus());

        Matcher matcher = CASH_AMOUNT_PATTERN.matcher(response);
        
        if(matcher.matches()) {
            // setScale(2) pads to two decimals, so "125.5" becomes 125.50.
            return new BigDecimal(matcher.group("amount")).setScale(2);
        }
        
        return null;
    }

    @Override
    public String getFdin() throws IOException {
        // After a successful match, getFmin and getModelId find their fields already set and send
        // no further query.
        if(fdin == null) {
            readDeviceInfo();
        }
        
        return fdin;
    }

    @Override
    public String getFmin() throws IOException {
        if(fmin == null) {
            readDeviceInfo();
        }
        
        return fmin;
    }

    @Override
    public String getModelId() throws IOException {
        if(modelId == null) {
            readDeviceInfo();
        }
        
        return modelId;
    }

    @Override
    public void checkStatus() throws IOException {
        // Unlike the other methods, this one asks the device for a fresh status rather than
        // reusing the last one.
        checkStatus(protocol.getCurrentStatus());
    }

    @Override
    public LocalDateTime getDateTime() throws IOException {
        String response = protocol.getDateTime();
        checkStatus(protocol.getLastStatus());
        // A reply in any other format throws DateTimeParseException, which is unchecked and not
        // wrapped in IOException.
        return LocalDateTime.parse(response, DATE_TIME_FORMATTER);
    }

    @Override
    public BigDecimal getCashAmount() throws IOException {
        return cashAmount(BigDecimal.ZERO);
    }

    @Override
    public BigDecimal cashAmountIn(BigDecimal amount) throws IOException {
        // abs() makes the direction independent of the caller's sign, so 5 and -5 both pay in 5.
        return cashAmount(amount.abs());
    }

    @Override
    public BigDecimal cashAmountOut(BigDecimal amount) throws IOException {
        // Both 5 and -5 are sent as -5, which cashAmount treats as a payout.
        return cashAmount(amount.abs().negate());
    }

    @Override
    public Status isOpenDocument() throws IOException {
        // Works on the status from the previous exchange, not a fresh query, and throws first if
        // that status carries an error.
        byte[] status = protocol.getLastStatus();
        checkStatus(status);
        
        // The same byte 2 test that cancelDocument uses for an open fiscal receipt.
        if(check(status[2], 3)) {
            String response = protocol.getLastDocumentStatus();
            checkStatus(protocol.getLastStatus());

            Matcher matcher = LAST_DOCUMENT_STATUS_PATTERN.matcher(response);
            
            // An unmatched reply falls through to Status.NONE, even though a fiscal receipt was
            // flagged.
            if(matcher.matches()) {
                BigInteger items = new BigInteger(matcher.group("items"));
                // A raw amount of "1250" becomes 12.50.
                BigDecimal amount = new BigDecimal(matcher.group("amount")).divide(HUNDRED).setScale(2);
                
                return new Status(Status.State.FISCAL, items, amount);
            }
        } else if(check(status[2], 5)) {
            return Status.NOT_FISCAL;
        }
        
        return Status.NONE;
    }

    @Override
    public Status cancelDocument() throws IOException {
        // Decides from the last status: an open fiscal receipt is cancelled, a non-fiscal document
        // is closed, and when neither is open no command is sent.
        byte[] deviceStatus = protocol.getLastStatus();
        
        // Реален открит фискален бон
        if(check(deviceStatus[2], 3)) {
            protocol.cancelDocument();
        } // Нефискален съобщение
        else if(check(deviceStatus[2], 5)) {
            protocol.closeDocument();
        }
        
        checkStatus(protocol.getLastStatus());
        // Reads the state after the command, so callers can confirm that nothing remains open.
        return isOpenDocument();
    }

    @Override
    public Document readDocument(Integer documentId) throws IOException {
        
        Document result = new Document(documentId);
        result.setFdin(getFdin());
        
        // Passing checkStatus lets the protocol validate the status after each of its exchanges
        // while reading the journal.
        List<String> response = protocol.readDocument(documentId, this::checkStatus);
        
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
        Invoice invoice = new Invoice();
        // The first line is the header; removing it leaves only body lines for the loop below. The
        // returned list must be mutable and not empty.
        String header = response.remove(0);
        
        System.out.println(header);
        
        Matcher matcher = DOCUMENT_HEADER_PATTERN.matcher(header);
        
        if(matcher.matches()) {
            result.setDateTime(LocalDateTime.parse(matcher.group("date"), dtf));
            result.setUNP(matcher.group("unp"));
            String invoiceId = matcher.group("invoiceId");
            // Documents without an invoice have an empty invoice number
            if(!invoiceId.isEmpty()) {
                invoice.setId(new BigInteger(invoiceId));
            }
            
            // T rows carry receipt text after two single characters and spaces. C rows carry the
            // client EIK. S rows carry name, a quantity with three decimals, and a signed price in
            // hundredths.
            Pattern TEXT_ROW = Pattern.compile("T\t. . (?<text>.*)");
            Pattern INVOICE_EIK = Pattern.compile("C\t(?<eik>.*)");
            Pattern ARTICLE_ROW = Pattern.compile("S\t(?<name>.*)\t(?<qty>\\d+\\.\\d{3})\t(?<price>-?\\d+\\.?\\d*)");

            List<Article> articles = new LinkedList<>();
            List<String> text = new LinkedList<>();
            
            // Each line is tried against all three patterns. Their leading letters differ, so a
            // line fills at most one list. A later C row replaces the client set by an earlier
            // one.
            response.stream().forEach((line) -> {
                System.out.println(line);
                
                Matcher m = TEXT_ROW.matcher(line);
                
                if(m.matches()) {
                    text.add(m.group("text"));
                }

                m = INVOICE_EIK.matcher(line);
                
                if(m.matches()) {
                    Client client = new Client();
                    client.setEik(m.group("eik"));
                    invoice.setClient(client);
                }

                m = ARTICLE_ROW.matcher(line);
                
                if(m.matches()) {
                    Article article = new Article();
                    article.setName(m.group("name"));
                    article.setQty(new BigDecimal(m.group("qty")));
                    // A raw price of "-250" becomes -2.50.
                    article.setPrice(new BigDecimal(m.group("price")).divide(HUNDRED).setScale(2));
                    articles.add(article);
                }
            });

            // A tax letter is one of eight Cyrillic letters. It appears either at the end of a
            // text line after a space, or after an asterisk in a line that begins with a space and
            // the word shown.
            Pattern TAX_ROW = Pattern.compile("(.* (?<tax1>[АБВГДЕЖЗ]{1})$)|(^ сума\\*(?<tax2>[АБВГДЕЖЗ]{1}) .*)");  
            // The fdin read from the device is inserted into the regex as is; it holds only
            // letters and digits, so no escaping is needed.
            Pattern FU_ROW = Pattern.compile(String.format(" *(%s) +(?<fmin>\\d{8}) *", result.getFdin()));  

            // peek records fmin as a side effect while collect consumes the stream, so the text is
            // scanned only once. Letters keep the order of the text lines.
            List<String> taxLetters = text.stream()
                    .peek((line) -> {
                        Matcher m = FU_ROW.matcher(line);

                        if(m.matches()) {
                            result.setFmin(m.group("fmin"));
                        }
                        
                    })
                    .map((line) -> TAX_ROW.matcher(line))
                    .filter((m) -> {
                        return m.matches();
                    })
                    .map((m) -> {
                        if(m.group("tax1") != null) {
                            return m.group("tax1");
                        }

                        return m.group("tax2");
                    })
                    .collect(Collectors.toList());
            
            // The i-th tax letter is paired with the i-th article, which assumes the journal lists
            // exactly one tax line per article, in the same order.
            for(int i = 0; i < articles.size(); i++) {
                Article article = articles.get(i);
                
                Tax tax;
                
                // The eight letters map in alphabetical order to Tax.A through Tax.H. TAX_ROW
                // admits no other letter, so the default branch is never reached from these lines.
                switch(taxLetters.get(i)) {
                    case "А":
                        tax = Tax.A;
                        break;
                    case "Б":
                        tax = Tax.B;
                        break;
                    case "В":
                        tax = Tax.C;
                        break;
                    case "Г":
                        tax = Tax.D;
                        break;
                    case "Д":
                        tax = Tax.E;
                        break;
                    case "Е":
                        tax = Tax.F;
                        break;
                    case "Ж":
                        tax = Tax.G;
                        break;
                    case "З":
                        tax = Tax.H;
                        break;
                    default:
                        tax = null;
                        break;
                }

                article.setTax(tax);
            }
        
            // Summed from ZERO, so a document with no articles has a total of 0.
            BigDecimal total = articles.stream().map(Article::getTotal).reduce(BigDecimal.ZERO, BigDecimal::add);

            result.setArticles(articles);
            result.setTotal(total);
            result.setText(text);
        
            // The invoice is attached only if a C row was seen; without one, an invoice number
            // from the header is dropped.
            if((invoice != null) && (invoice.getClient() != null)) {
                result.setInvoice(invoice);
            }
        } else {
            throw new IOException(String.format("Документ %07d не е намерен в контролната лента на фискално устройство %s", documentId, getFdin()));
        }

        return result;
    }

    /**
     * Print fiscal document from electronic journal
     * 
     * @param documentId ID for document
     * @throws IOException if the device reports an error
     */
    @Override
    public void printDocument(Integer documentId) throws IOException {
        protocol.printDocument(documentId);
        checkStatus(protocol.getLastStatus());
    }
    
    @Override
    public void printTest() throws IOException {
        protocol.printTest();
        checkStatus(protocol.getLastStatus());
    }

    // RECEIPT
    @Override
    public String openDocument(int operatorNumber, String operatorPassword, Document document) throws IOException {
        // Printing requires the byte 2 test at index 6 on the last status. This differs from sale
        // and closeDocument, which require an open fiscal receipt.
        if(!check(getLastStatus()[2], 6)) {
            throw new IOException("Неразрешен печат на документ!");
        }
        
        int reasonCode;
        
        // The three reasons map to codes 0, 1 and 2. Any other reason throws an Error, which a
        // catch of IOException does not intercept.
        switch(document.getReason()) {
            case REASON_01:
                reasonCode = 0;
                break;
            case REASON_02:
                reasonCode = 1;
                break;
            case REASON_03:
                reasonCode = 2;
                break;
            default:
                throw new IncompatibleClassChangeError();
        }
        
        // When the document has no UNP, this fixed default is sent instead.
        String unp = (document.getUNP() != null) ?  document.getUNP() : "OO000000-0000-0000000";
        BigInteger invoiceNumber = null;
        
        if(document.getInvoice() != null) {
            // Stays null when the document has no invoice; the protocol receives null in that
            // case.
            invoiceNumber = document.getInvoice().getId();
        }

        String status = protocol.openDocument(operatorNumber, operatorPassword, 1, document.getId(), reasonCode, document.getDateTime(), document.getFmin(), unp, invoiceNumber);
        checkStatus(protocol.getLastStatus());
        
        return status;
    }

    @Override
    public String sale(Article article) throws IOException {
        if(!check(protocol.getLastStatus()[2], 3)) {
            throw new IOException("Няма отворен фоскален бон!");
        }
        
        // Comment lines are printed before the sale line they belong to.
        for(String line : article.getComments()) {
            protocol.print(line);
        }
        
        String name = article.getName();
        BigDecimal qty = article.getQty().abs();
        // A negative quantity turns into a positive quantity and a negative price. Quantity -2 at
        // price 3.00 is sent as quantity 2 at price -3.00. A positive quantity keeps the price as
        // given.
        BigDecimal price = (article.getQty().signum() == -1) ? article.getPrice().abs().negate() : article.getPrice();
        int group;
        
        // Tax.A through Tax.H become groups 1 to 8.
        switch(article.getTax()) {
            case A:
                group = 1;
                break;
            case B:
                group = 2;
                break;
            case C:
                group = 3;
                break;
            case D:
                group = 4;
                break;
            case E:
                group = 5;
                break;
            case F:
                group = 6;
                break;
            case G:
                group = 7;
                break;
            case H:
                group = 8;
                break;
            default:
                throw new IncompatibleClassChangeError();
        }

        String status = protocol.sale(name, qty, price, group);
        checkStatus(protocol.getLastStatus());
        
        return status;
    }

    @Override
    public String closeDocument(List<String> comments, Client client) throws IOException {
        if(!check(protocol.getLastStatus()[2], 3)) {
            throw new IOException("Няма отворен фоскален бон!");
        }
        
        // Order matters: comments, then payment, then the optional invoice data, then closing.
        // Each step's status is checked before the next one runs.
        for(String line : comments) {
            protocol.print(line);
        }
        
        protocol.payment(BigDecimal.ZERO);
        checkStatus(protocol.getLastStatus());

        if(client != null) {
            int classification;
            
            // Client types map to classification codes 0 to 3; any other type throws an Error.
            switch(client.getType()) {
                case BULSTAT:
                    classification = 0;
                    break;
                case EGN:
                    classification = 1;
                    break;
                case PERSONAL_ID:
                    classification = 2;
                    break;
                case SERVICE_NUMBER:
                    classification = 3;
                    break;
                default:
                    throw new IncompatibleClassChangeError();
            }
            
            protocol.printInvoiceData(
                    classification,
                    client.getEik(),
                    client.getVat(),
                    client.getSellerName(),
                    client.getReceiverName(),
                    client.getBuyerName(),
                    client.getAddressRows()
            );
            checkStatus(protocol.getLastStatus());
        }
        
        String status = protocol.closeDocument();
        checkStatus(protocol.getLastStatus());
        
        return status;
    }

    @Override
    public BigDecimal getDailyReportInfo() throws IOException {
        String response = protocol.getDailyReportInfo();
        checkStatus(protocol.getLastStatus());
        BigDecimal total = BigDecimal.ZERO;
        // Matches a reply of sixteen comma-separated numbers, but captures only the first eight.
        Pattern pattern = Pattern.compile("(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),\\d+,\\d+,\\d+,\\d+,\\d+,\\d+,\\d+,\\d+");
        Matcher matcher = pattern.matcher(response);
        
        if(matcher.matches()) {
            // groupCount() is 8, so only the captured fields are summed, each in hundredths:
            // "100,200,0,..." gives 3.00. A reply that does not match returns zero.
            for(int i = 1; i <= matcher.groupCount(); i++) {
                total = total.add(new BigDecimal(matcher.group(i)).divide(HUNDRED).setScale(2));
            }
        }
        
        return total;
    }

    @Override
    public String dailyReport(boolean closeFiscalDay, boolean reportByItems, boolean reportByDepartments) throws IOException {
        // The report methods below return the device's raw reply unchanged, after the status
        // check.
        String response = protocol.dailyReport(closeFiscalDay, reportByItems, reportByDepartments);
        checkStatus(protocol.getLastStatus());
        return response;
    }

    @Override
    public String reportByDate(LocalDate begin, LocalDate end, boolean detailed) throws IOException {
        String response = protocol.reportByDate(begin, end, detailed);
        checkStatus(protocol.getLastStatus());
        return response;
    }

    @Override
    public String reportByBlock(Integer begin, Integer end, boolean detailed) throws IOException {
        String response = protocol.reportByBlock(begin, end, detailed);
        checkStatus(protocol.getLastStatus());
        return response;
    }
}
