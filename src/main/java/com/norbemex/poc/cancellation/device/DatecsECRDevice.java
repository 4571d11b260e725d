/*
 * Reads a stored document from the device over the ECR protocol and turns its record lines into a
 * Document, and opens a new document on the device from a Document's fields. readDocument makes
 * two protocol reads in order. The first is a structured read whose lines fill UNP, articles,
 * total and invoice. The second is a text read that supplies the printed lines and the FMIN. Both
 * replies start with a header record checked against DOCUMENT_HEADER_PATTERN, and checkStatus is
 * handed to the protocol as the status callback.
 */
package com.norbemex.poc.cancellation.device;

import com.norbemex.poc.cancellation.device.communication.CommunicationProtocolECR;
import com.norbemex.poc.cancellation.model.Article;
import com.norbemex.poc.cancellation.model.Client;
import com.norbemex.poc.cancellation.model.Document;
import com.norbemex.poc.cancellation.model.Invoice;
import com.norbemex.poc.cancellation.model.Tax;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDateTime;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class DatecsECRDevice extends DatecsFPDevice implements Device {

    /**
     * Matches a header record made of P, the document id, a date and time written as two-digit
     * groups, a single-digit type and a report id; only the date group is read here.
     */
    private final static Pattern DOCUMENT_HEADER_PATTERN;
    
    static {
        DOCUMENT_HEADER_PATTERN = Pattern.compile("P,(?<documentId>\\d+),(?<date>\\d{2}\\-\\d{2}\\-\\d{2} \\d{2}\\:\\d{2}\\:\\d{2}),(?<type>\\d),(?<reportId>\\d+)");
    }
        
    /**
     * The streams are wrapped in a CommunicationProtocolECR before they reach the superclass.
     */
    public DatecsECRDevice(InputStream in, OutputStream out) {
        super(new CommunicationProtocolECR(in, out));
    }

    @Override
    public Document readDocument(Integer documentId) throws IOException {
        Document result = new Document(documentId);
        result.setFdin(getFdin());
        
        var documentRecords = protocol.readDocument(documentId, this::checkStatus);
        // Removing the header leaves only body records for the loop below; an empty reply makes
        // remove(0) fail before any parsing.
        var headerRecord = documentRecords.remove(0);
        System.out.println(headerRecord);
        var headerMatcher = DOCUMENT_HEADER_PATTERN.matcher(headerRecord);
        // If the header does not match, nothing else is parsed, and an IOException naming the
        // document id (zero-padded to seven digits) and the FDIN is thrown.
        if(headerMatcher.matches()) {
            result.setDateTime(LocalDateTime.parse(headerMatcher.group("date"), DATE_TIME_FORMATTER));            

            // P,4,121,100,-121,1,   1234567890,1234567
            var unpPattern = Pattern.compile("P,3,(\\d),(?<documentId>\\d+),(?<unp>[A-Za-z0-9\\-]*),(\\d)");
            // For the sample record above, price is 121, qty 100, total -121 and tax 1, and name
            // keeps the leading spaces and the comma because .+ runs to the end of the line.
            var articlePattern = Pattern.compile("P,4,(?<price>-?\\d+),(?<qty>\\d+),(?<total>-?\\d+),(?<tax>[1-8]),(?<name>.+)");
            var totalPattern = Pattern.compile("P,6,(?<total>-?\\d+)");
            var invoicePattern = Pattern.compile("P,8,(?<invoiceId>\\d+),(?<eik>.+),(?<type>[0-3])");
            
            List<Article> articles = new LinkedList<>();
            
            // Match individual lines:
            documentRecords.stream()
                .forEach(line -> {
                    // Every line is tried against all four patterns; UNP, total and invoice are
                    // overwritten by the last matching line, while articles are appended in reply
                    // order.
                    System.out.println(line);
                    var unpMatcher = unpPattern.matcher(line);
                    if(unpMatcher.matches()) {
                        result.setUNP(unpMatcher.group("unp"));
                    }
                    var articleMatcher = articlePattern.matcher(line);
                    if(articleMatcher.matches()) {
                        var article = new Article();
                        article.setName(articleMatcher.group("name"));
                        // Price is divided by HUNDRED and quantity by THOUSAND; the line's total
                        // is matched but not stored on the article.
                        article.setPrice(new BigDecimal(articleMatcher.group("price")).divide(HUNDRED).setScale(2));
                        article.setQty(new BigDecimal(articleMatcher.group("qty")).divide(THOUSAND).setScale(3));
                        final Tax tax;
                        // Tax digits 1 to 8 map to Tax.A through Tax.H; the pattern admits no
                        // other digit, so a matched line never reaches the default.
                        switch (articleMatcher.group("tax")) {
                            case "1" -> tax = Tax.A;
                            case "2" -> tax = Tax.B;
                            case "3" -> tax = Tax.C;
                            case "4" -> tax = Tax.D;
                            case "5" -> tax = Tax.E;
                            case "6" -> tax = Tax.F;
                            case "7" -> tax = Tax.G;
                            case "8" -> tax = Tax.H;
                            default -> tax = null;
                        }
                        article.setTax(tax);
                        articles.add(article);
                    }
                    var totalMatcher = totalPattern.matcher(line);
                    if(totalMatcher.matches()) {
                        result.setTotal(new BigDecimal(totalMatcher.group("total")).divide(HUNDRED).setScale(2));
                    }
                    var invoiceMatcher = invoicePattern.matcher(line);
                    if(invoiceMatcher.matches()) {
                        var client = new Client();
                        final Client.Type type;
                        // Type digits 0 to 3 map in order to the four Client.Type values, and the
                        // pattern's [0-3] keeps a matched line from reaching the default.
                        switch (Integer.valueOf(invoiceMatcher.group("type"))) {
                            case 0 -> type = Client.Type.BULSTAT;
                            case 1 -> type = Client.Type.EGN;
                            case 2 -> type = Client.Type.PERSONAL_ID;
                            case 3 -> type = Client.Type.SERVICE_NUMBER;
                            default -> type = null;
                        }
                        client.setType(type);
                        client.setEik(invoiceMatcher.group("eik"));
                        var invoice = new Invoice();
                        invoice.setId(new BigInteger(invoiceMatcher.group("invoiceId")));
                        invoice.setClient(client);
                        result.setInvoice(invoice);
                    }
                });
            
            // Get text and FMIN
            var textRecords = protocol.readTextDocument(documentId, this::checkStatus);
            // The text reply has its own header; when it matches, its date replaces the one from
            // the structured read, and when it does not, parsing still goes on.
            var headerRecordText = textRecords.remove(0);
            System.out.println(headerRecordText);
            var headerMatcherText = DOCUMENT_HEADER_PATTERN.matcher(headerRecordText);
            if(headerMatcherText.matches()) {
                result.setDateTime(LocalDateTime.parse(headerMatcherText.group("date"), DATE_TIME_FORMATTER));
            }
            // Only records that start with P, are kept, with that prefix stripped, so the stored
            // text is the printed lines in reply order.
            var textPattern = Pattern.compile("P,(?<text>.*)");
            // With an FDIN of X, the line "  X 12345678 " yields FMIN 12345678; only a number of
            // exactly eight digits is taken.
            var fminPattern = Pattern.compile(String.format(" *%s +(?<fmin>\\d{8}) *", result.getFdin()));
            var text = textRecords.stream()
                    .peek(record -> System.out.println(record))
                    .map(textPattern::matcher)
                    .filter(Matcher::matches)
                    .map(matcher -> matcher.group("text"))
                    .peek(record -> {
                        var fminMatcher = fminPattern.matcher(record);
                        if(fminMatcher.matches()) {
                            result.setFmin(fminMatcher.group("fmin"));
                        }
                    }).collect(Collectors.toList());
            // Articles and text are set only after both reads have finished.
            result.setArticles(articles);
            result.setText(text);
            return result;
        } else {
            throw new IOException(String.format("Документ %07d не е намерен в контролната лента на фискално устройство %s", documentId, getFdin()));
        }
    }

    @Override
    public String openDocument(int operator, String password, Document document) throws IOException {
        final int code;
        // The reasons map to device codes 1, 0 and 2 for REASON_01, REASON_02 and REASON_03; any
        // other reason throws before anything is sent.
        switch(document.getReason()) {
            case REASON_01 -> code = 1;
            case REASON_02 -> code = 0;
            case REASON_03 -> code = 2;
            default -> throw new IncompatibleClassChangeError();
        }
        // A missing UNP is sent as an empty string, and a missing invoice as a null invoice id.
        var unp = document.getUNP() != null ? document.getUNP() : "";
        BigInteger invoiceId = null;
        if(document.getInvoice() != null) {
            invoiceId = document.getInvoice().getId();
        }
        var result = protocol.openDocument(operator, password, 1, document.getId(), code, document.getDateTime(), document.getFmin(), unp, invoiceId);
        // The protocol's last status goes to checkStatus once the open call returns, before its
        // result is handed back.
        checkStatus(protocol.getLastStatus());
        return result;
    }    
}
