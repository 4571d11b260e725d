/*
 * Talks to the AZ fiscal printer variant by building each command's data as cp1251 text and
 * exchanging it through the inherited send with a command code, which returns reply bytes that
 * most methods decode straight back into a string. Document reads instead go through read, which
 * frames a request itself and then collects the device's ^Z-prefixed lines one by one,
 * acknowledging each with 0x11 until an "E" line arrives. It finally consumes the closing framed
 * reply, so getLastStatus reflects that reply. Fields inside the data are joined with commas and
 * tabs.
 */
package com.norbemex.poc.cancellation.device.communication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedList;
import java.util.List;

/**
 * Протокол за комуникация с фискален принтер, вариант AZ.
 */
public class CommunicationProtocolAZ extends CommunicationProtocolFP {
    /**
     * A two-digit day, month and year followed by 24-hour time; in this class it only formats the
     * cancelled document's date in openDocument.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("dd-MM-yy HH:mm:ss");

    /**
     * Констуктор.
     * @param inputStream Входящ поток за четене на обмена съобщения.
     * @param outputStream Изходящ поток за запис на обмена съобщения.
     */
    public CommunicationProtocolAZ(final InputStream inputStream, final OutputStream outputStream) {
        super(inputStream, outputStream);
    }

    /**
     * Изпраща заявка към фискалния принтер и получава отговор от него.
     * @param command Код на команда.
     * @param data Данни.
     * @return Отговор от фистакния принтер.
     * @throws IOException при грешка.
     */
    protected List<String> read(final int command, final byte[] data) throws IOException {
        // Дължина: 36 + броя байтове на данните.
        final int length = 36 + data.length;
        // The request holds the length byte, the SEQ byte from getSEQ, the command's low byte and
        // then the data; ByteArrayOutputStream.write(int) keeps only the low 8 bits of length, so
        // for the 8-byte data "R1,7,7,1" it writes 44.
        final ByteArrayOutputStream request = new ByteArrayOutputStream();

        // Дължина.
        request.write(length);

        // SEQ.
        request.write(getSEQ());

        // Код на команда.
        request.write(command & 0xFF);

        // Данни.
        request.write(data);

        // Изпраща заявка.
        send(request.toByteArray());

        // Collects each ^Z line's text, including the final "E" line that ends the exchange.
        final List<String> result = new LinkedList<>();
        String line = null;

        // Lines without a leading 0x1A are skipped without acknowledgement, and the loop keeps
        // reading until an "E" line has been stored.
        do {
            final byte[] recv = readLine();

            // Oбработва само ред започващ с ^Z.
            if ((recv != null) && (recv[0] == 0x1A)) {
                // Drops the 0x1A prefix and the last two bytes, the final one being the '\n' that
                // readLine keeps; a four-byte line of 0x1A, 'E', one other byte and '\n' yields 4
                // - 3 = 1 character, "E".
                line = new String(recv, 1, recv.length - 3, CP_1251);
                result.add(line);

                // Потвърждава реда с 0x11, ако линията не е 'E'.
                if (!"E".equals(line)) {
                    if (DEBUG) {
                        System.out.print("Send ");
                    }

                    // The acknowledgement goes out through write alone, as a single byte with no
                    // preamble, checksum or terminator.
                    write(0x11);

                    if (DEBUG) {
                        System.out.println();
                    }
                }
            }
        } while (!"E".equals(line));

        // Reads the framed reply that follows the "E" line; its bytes are discarded, but receive
        // stores its status field, so getLastStatus refers to this reply.
        receive();

        return result;
    }

    /**
     * Builds operator,password,unp and a tab, then R followed directly by the reason code when
     * there is no invoice, or C with the invoice number's absolute value and a comma; then
     * documentNumber, the formatted date, a tab and fmin. With invoice -42 and reason 2 that part
     * reads "C42,2,"; without an invoice it reads "R2,".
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
        data.append('\t');

        if (invoiceNumber == null) {
            data.append('R');
        } else {
            data.append('C');
            data.append(invoiceNumber.abs());
            data.append(',');
        }

        data.append(reasonCode);
        data.append(',');
        data.append(documentNumber);
        data.append(',');
        data.append(dateTime.format(DATE_TIME_FORMATTER));
        data.append('\t');
        data.append(fmin);

        // Command 0x30; the reply bytes are decoded as cp1251 and returned unparsed.
        final byte[] recv = send(0x30, data.toString().getBytes(CP_1251));

        return new String(recv, CP_1251);
    }

    /**
     * Sends eik, vat, the three names and then every address row, each field tab-separated with no
     * trailing tab; an empty addressRows ends the data after buyerName.
     */
    @Override
    public String printInvoiceData(final int clientType, final String eik, final String vat, final String sellerName, final String receiverName, final String buyerName, final String[] addressRows) throws IOException {
        final StringBuilder data = new StringBuilder();

        data.append(eik);
        data.append('\t');
        data.append(vat);
        data.append('\t');
        data.append(sellerName);
        data.append('\t');
        data.append(receiverName);
        data.append('\t');
        data.append(buyerName);

        for (final String s: addressRows) {
            data.append('\t');
            data.append(s);
        }

        final byte[] recv = send(0x39, data.toString().getBytes(CP_1251));

        return new String(recv, CP_1251);
    }

    @Override
    public String cancelDocument() throws IOException {
        // Command 0x82 carries no data.
        final byte[] recv = send(0x82, new byte[0]);

        return new String(recv, CP_1251);
    }

    @Override
    public String getLastDocumentStatus() throws IOException {
        // Command 0x4C with empty data.
        final byte[] recv = send(0x4C, new byte[0]);

        return new String(recv, CP_1251);
    }

    /**
     * Requests block R1 from documentNumber to the same number with type 1, so document 7 becomes
     * "R1,7,7,1", and returns the device's multi-line reply collected by read.
     */
    @Override
    public List<String> readTextDocument(final int documentNumber, final CheckStatus checkStatus) throws IOException {
        final StringBuilder data = new StringBuilder();

        // #<BLOCK>,<START>,<END>,<TYPE>
        data.append('R');
        data.append('1');
        data.append(',');
        data.append(documentNumber);
        data.append(',');
        data.append(documentNumber);
        data.append(",1");
        
        return read(0xC3, data.toString().getBytes(CP_1251));
    }

    /**
     * Same request as readTextDocument but with type A, so document 7 becomes "R1,7,7,A".
     */
    @Override
    public List<String> readDocument(final int documentNumber, final CheckStatus checkStatus) throws IOException {
        final StringBuilder data = new StringBuilder();

        // #<BLOCK>,<START>,<END>,<TYPE>
        data.append('R');
        data.append('1');
        data.append(',');
        data.append(documentNumber);
        data.append(',');
        data.append(documentNumber);
        data.append(",A");
        
        return read(0xC3, data.toString().getBytes(CP_1251));
    }

    /**
     * Sends the block and range without a type field, for example "R1,7,7", as a single command
     * 0xC3 exchange whose reply is decoded as one string rather than read line by line.
     */
    @Override
    public String printDocument(final int documentNumber) throws IOException {
        final StringBuilder data = new StringBuilder();

        // <BLOCK>,<START>,<END>
        data.append('R');
        data.append('1');
        data.append(',');
        data.append(documentNumber);
        data.append(',');
        data.append(documentNumber);
        
        final byte[] recv = send(0xC3, data.toString().getBytes(CP_1251));

        return new String(recv, CP_1251);
    }

    @Override
    public String getDailyReportInfo() throws IOException {
        // Command 0x41 with the single data byte "T".
        final byte[] recv = send(0x41, "T".getBytes(CP_1251));

        return new String(recv, CP_1251);
    }
}
