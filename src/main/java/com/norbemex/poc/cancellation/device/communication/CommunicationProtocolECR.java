/*
 * Implements the ECR fiscal printer model's commands on top of CommunicationProtocolFP: each
 * method composes its request data as text, passes it with a command code to the inherited send
 * and decodes the reply as cp1251. Document reading is a paged exchange. An initial 0x7D request
 * selects the document, then repeated single-byte 0x7D requests fetch the next part until the
 * device answers "F". The caller's CheckStatus runs against getLastStatus after every exchange, so
 * a status it rejects aborts the read by throwing.
 */
package com.norbemex.poc.cancellation.device.communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.time.LocalDateTime;
import java.util.LinkedList;
import java.util.List;

/**
 * Протокол за комуникация с фискален принтер ECR модел.
 */
public class CommunicationProtocolECR extends CommunicationProtocolFP {

    /**
     * Констуктор.
     * @param inputStream Входящ поток за четене на обмена съобщения.
     * @param outputStream Изходящ поток за запис на обмена съобщения.
     */
    public CommunicationProtocolECR(final InputStream inputStream, final OutputStream outputStream) {
        super(inputStream, outputStream);
    }

    /**
     * Fields are comma-separated in the order operator, password, unp, tillNumber, reasonCode,
     * documentNumber, date and fmin. With an invoice it appends ",I," and the absolute invoice
     * number plus a comma; the empty string adds nothing, so invoice 42 ends the data with
     * "I,42,". Sent as command 0x2E.
     */
    @Override
    public String openDocument(final int operator, final String password, final int tillNumber, final int documentNumber, final int reasonCode, final LocalDateTime dateTime,
                               final String fmin, final String unp, final BigInteger invoiceNumber) throws IOException {
        final StringBuilder data = new StringBuilder();

        data.append(operator);
        data.append(',');
        data.append(password);
        data.append(',');
        data.append(unp);
        data.append(',');        
        data.append(tillNumber);
        data.append(',');
        data.append(reasonCode);
        data.append(',');
        data.append(documentNumber);
        data.append(',');
        data.append(dateTime.format(DATE_TIME_FORMATTER));
        data.append(',');
        data.append(fmin);

        if (invoiceNumber != null) {
            data.append(',');
            data.append('I');
            data.append(',');
            data.append(invoiceNumber.abs());
            data.append(',');
            data.append("");
        }

        final byte[] recv = send(0x2E, data.toString().getBytes(CP_1251));

        return new String(recv, CP_1251);
    }

    /**
     * Fields go eik, clientType, sellerName, receiverName, buyerName, vat, each followed by a tab,
     * then up to two address rows joined by '\n'; rows after the second are not sent, and an empty
     * array leaves the data ending in the tab after vat.
     */
    @Override
    public String printInvoiceData(final int clientType, final String eik, final String vat, final String sellerName, final String receiverName, final String buyerName, final String[] addressRows) throws IOException {
        final StringBuilder data = new StringBuilder();

        data.append(eik);
        data.append('\t');
        data.append(clientType);
        data.append('\t');
        data.append(sellerName);
        data.append('\t');
        data.append(receiverName);
        data.append('\t');
        data.append(buyerName);
        data.append('\t');
        data.append(vat);
        data.append('\t');

        if (addressRows.length > 0) {
            data.append(addressRows[0]);

            if (addressRows.length > 1) {
                data.append('\n');
                data.append(addressRows[1]);
            }
        }

        final byte[] recv = send(0x39, data.toString().getBytes(CP_1251));

        return new String(recv, CP_1251);
    }

    @Override
    public List<String> readTextDocument(final int documentNumber, final CheckStatus checkStatus) throws IOException {
        final List<String> recv = new LinkedList<>();
        final StringBuilder data = new StringBuilder();

        // <Data>::=<Block>,<Start>,<End>
        data.append(0);
        data.append(',');
        data.append(documentNumber);
        data.append(',');
        data.append(0);

        // The first exchange selects the document, for example "0,7,0" for document 7, and its
        // reply becomes the first list entry.
        byte[] r = send(0x7D, data.toString().getBytes());

        // Проверка на статус.
        checkStatus.check(getLastStatus());

        // The status check runs before the reply is stored, so a CheckStatus that throws leaves
        // this reply out and ends the read.
        recv.add(new String(r, CP_1251));

        String line = null;

        // Each pass asks for the next part with the single byte 0x31 ('1') and stores the reply
        // once it passes the check; the loop stops when a reply decodes to exactly "F", which is
        // itself added as the last entry.
        do {
            // Запитва за следващи данни.
            r = send(0x7D, new byte[]{0x31});

            // Проверка на статус.
            checkStatus.check(getLastStatus());

            line = new String(r, CP_1251);
            recv.add(line);
        } while (!"F".equals(line));

        return recv;
    }

    @Override
    public List<String> readDocument(final int documentNumber, final CheckStatus checkStatus) throws IOException {
        final List<String> recv = new LinkedList<>();
        final StringBuilder data = new StringBuilder();

        // <Data>::=<Block>,<Start>,<End>
        data.append(0);
        data.append(',');
        data.append(documentNumber);
        data.append(',');
        data.append(0);

        byte[] r = send(0x7D, data.toString().getBytes());

        // Проверка на статус.
        checkStatus.check(getLastStatus());

        recv.add(new String(r, CP_1251));

        String line = null;

        // Same paging as readTextDocument, but the follow-up request byte is 0x35 ('5').
        do {
            // Запитва за следващи данни.
            r = send(0x7D, new byte[]{0x35});

            // Проверка на статус.
            checkStatus.check(getLastStatus());

            line = new String(r, CP_1251);
            recv.add(line);
        } while (!"F".equals(line));

        return recv;
    }

    @Override
    public String printDocument(final int documentNumber) throws IOException {
        final StringBuilder data = new StringBuilder();

        // <Data>::=3,<Block>,<Start>
        data.append(3);
        data.append(',');
        data.append(documentNumber);
        data.append(',');
        data.append(0);

        // Sends "3,<documentNumber>,0", for example "3,7,0", as one 0x7D exchange and returns its
        // decoded reply; unlike the read methods, no status check or paging follows.
        final byte[] r = send(0x7D, data.toString().getBytes());

        return new String(r, CP_1251);
    }
}
