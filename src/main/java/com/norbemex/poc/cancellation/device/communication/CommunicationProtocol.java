package com.norbemex.poc.cancellation.device.communication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

/**
 * Shared framing for fiscal printer links. A request goes out as PREAMBLE, payload, POSTAMBLE, a
 * four-byte checksum and TERMINATOR. Subclasses build the payloads and read back the replies.
 */
public abstract class CommunicationProtocol {
    /**
     * Boolean.valueOf(null) is false. Tracing is on only when the "debug" property equals "true",
     * ignoring case.
     */
    protected static final boolean DEBUG = Boolean.valueOf(System.getProperty("debug"));

    /**
     * Resolved when the class loads. If the runtime lacks cp1251, every protocol class fails to
     * initialise.
     */
    protected static final Charset CP_1251 = Charset.forName("cp1251");

    /**
     * Начало на съобщение.
     */
    protected static final byte PREAMBLE = 0x01;

    /**
     * Край на съобщение.
     */
    protected static final byte TERMINATOR = 0x03;

    /**
     * Разделител на полета.
     */
    protected static final byte SEPARATOR = 0x04;

    /**
     * Край на данните, преди контролната сума.
     */
    protected static final byte POSTAMBLE = 0x05;

    /**
     * Negative acknowledge. Грешка при обмен с фискалния принтер.
     */
    private static final byte NAK = 0x15;

    /**
     * Synchronous idle. Пропуска се при четене.
     */
    private static final byte SYN = 0x16;

    private final InputStream inputStream;
    private final OutputStream outputStream;

    /**
     * Последен статус.
     */
    private byte[] lastStatus;

    /**
     * Констуктор.
     * @param inputStream Входящ поток за четене на обмена съобщения.
     * @param outputStream Изходящ поток за запис на обмена съобщения.
     */
    public CommunicationProtocol(final InputStream inputStream, final OutputStream outputStream) {
        this.inputStream = inputStream;
        this.outputStream = outputStream;
    }

    /**
     * Записва 1 байт.
     * @param ch Байта.
     * @throws IOException при грешка.
     */
    protected void write(final int ch) throws IOException {
        if (DEBUG) {
            System.out.print(String.format("%02X ", ch & 0xFF));
        }

        // Sends only the low 8 bits. A negative byte such as (byte) 0xC0, which is -64, goes out
        // as 0xC0.
        this.outputStream.write(ch & 0xFF);
    }

    /**
     * Изпраща данни към фискалния принтер.
     * @param data Данни за изпращане.
     * @throws IOException при грешка.
     */
    protected void send(final byte[] data) throws IOException {
        // Изтрива останалите байтове, които не са били прочетени (ако има такива). 
        while (this.inputStream.available() > 0) {
            // Stale input is dropped before sending. Otherwise the next receive() could return the
            // tail of an earlier reply instead of the answer to this request.
            this.inputStream.readAllBytes();
        }

        if (DEBUG) {
            System.out.print("Send: ");
        }

        // Преамбюл.
        write(PREAMBLE);

        // Данни.
        int sum = 0;

        // The checksum covers the unsigned value of every payload byte plus POSTAMBLE. It does not
        // cover PREAMBLE.
        for (final byte b: data) {
            sum += b & 0xFF;

            write(b);
        }

        // Постамбюл + контролна сума.
        sum += POSTAMBLE;

        write(POSTAMBLE);
        // Only the low 16 bits are sent, as four nibbles, high first, each offset by '0'. Digits
        // above 9 become ':' to '?', not 'A' to 'F'. Example: sum 0x01A5 is sent as 0x30 0x31 0x3A
        // 0x35.
        write(((sum >> 12) & 0x0F) + '0');
        write(((sum >> 8) & 0x0F) + '0');
        write(((sum >> 4) & 0x0F) + '0');
        write((sum & 0x0F) + '0');

        // Терминатор.
        write(TERMINATOR);

        // Запис в изхода съобщението.
        this.outputStream.flush();

        if (DEBUG) {
            System.out.println();
        }
    }

    /**
     * Получава данни от фискалния принтер.
     * @return Получените данни.
     * @throws IOException при грешка.
     */
    protected byte[] receive() throws IOException {
        // received holds every byte of the reply except SYN, including framing and checksum bytes,
        // and is what this method returns. data holds only the status bytes.
        final ByteArrayOutputStream received = new ByteArrayOutputStream();

        // True from the first SEPARATOR until POSTAMBLE. Bytes in that span, with separators left
        // out, become the status.
        boolean isData = false;

        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        // Cleared first, so getLastStatus() returns null after a NAK, a timeout or end of stream.
        this.lastStatus = null;

        int ch;

        if (DEBUG) {
            System.out.print("Receive: ");
        }

        try {
            while ((ch = this.inputStream.read()) != -1) {
                if (DEBUG) {
                    System.out.print(String.format("%02X ", ch));
                }

                // Началото и края на полето.
                switch (ch) {
                    // This switch runs before the dispatch below. A SEPARATOR or POSTAMBLE byte
                    // therefore changes isData before it is handled. Neither byte is ever stored
                    // in data.
                    case SEPARATOR:
                        isData = true;
                        break;

                    case POSTAMBLE:
                        isData = false;
                        break;
                }

                // Several SEPARATORs in one reply do not split the status. All bytes between the
                // first one and POSTAMBLE are joined into one array.
                switch (ch) {
                    // SYN е synchronous idle signal.
                    case SYN:
                        continue;

                    // Край на съобщението.
                    case TERMINATOR:
                        if (DEBUG) {
                            System.out.println();
                        }

                        received.write(ch);
                        // Status is published only when a full message reaches TERMINATOR.
                        this.lastStatus = data.toByteArray();

                        return received.toByteArray();

                    // Грешка при обмен с фискалния принтер (NAK - negative acknowledge).
                    case NAK:
                        // NAK ends the read at once. Any partly collected reply and status are
                        // discarded.
                        throw new IOException("Грешка в контролната сума или формата на полученото съобщение.");

                    default:
                        // Полето от данни.
                        if (isData && (ch != SEPARATOR)) {
                            data.write(ch);
                        }

                        received.write(ch);
                }
            }
        } catch (final InterruptedIOException e) {
            System.err.println("Фискалното устройство не отговаря...");
        }

        // Reached on timeout or end of stream, so callers must handle null.
        if (DEBUG) {
            System.out.println();
        }

        // При задържане не продължава...
        return null;
    }

    /**
     * Изчита един ред.
     * @return Прочетения ред.
     * @throws IOException при грешка.
     */
    protected byte[] readLine() throws IOException {
        // Unlike receive(), this collects raw bytes with no framing. It strips only SYN.
        final ByteArrayOutputStream received = new ByteArrayOutputStream();

        int ch;

        if (DEBUG) {
            System.out.print("Receive: ");
        }

        try {
            while ((ch = this.inputStream.read()) != -1) {
                if (DEBUG) {
                    System.out.print(String.format("%02X ", ch));
                }

                switch (ch) {
                    // SYN е synchronous idle signal.
                    case SYN:
                        continue;

                    // Край на реда.
                    case '\n':
                        if (DEBUG) {
                            System.out.println();
                        }

                        // The returned line keeps its trailing '\n'.
                        received.write(ch);

                        return received.toByteArray();

                    default:
                        received.write(ch);
                }
            }
        } catch (final InterruptedIOException e) {
            System.err.println("Фискалното устройство не отговаря...");
        }

        // On timeout or end of stream, whatever was read so far is returned. That may be an empty
        // array, never null.
        if (DEBUG) {
            System.out.println();
        }

        // При задържане не продължава...
        return received.toByteArray();
    }

    /**
     * Търси байт в масив от байтове.
     * @param array Масив от байтове.
     * @param ch Търсен байт.
     * @return Индекс на байта или -1, ако не е намерен.
     */
    protected int indexOf(final byte[] array, final byte ch) {
        // Returns the first match only. The array must not be null.
        for (int i = 0; i < array.length; i++) {
            if (ch == array[i]) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Интерфейс за проверка на статус.
     */
    public interface CheckStatus {
        /**
         * Проверка на статус.
         * @param status Статус.
         * @throws IOException при грешка.
         */
         void check(final byte[] status) throws IOException;
    }

    /**
     * Последен статус.
     * @return Статус.
     */
    public byte[] getLastStatus() {
        // Returns the stored array itself. It is null until a receive() completes with TERMINATOR.
        return this.lastStatus;
    }

    /**
     * Принтирай.
     * @param text Текст.
     * @return Статус.
     * @throws IOException при грешка.
     */
    public abstract String print(final String text) throws IOException;

    /**
     * Върни статус.
     * @return Статус.
     * @throws IOException при грешка.
     */
    public abstract byte[] getCurrentStatus() throws IOException;

    /**
     * Диагностична информация.
     * @return Отговор.
     * @throws IOException при грешка.
     */
    public abstract String getDiagnosticInfo() throws IOException;

    /**
     * Принтирай тест.
     * @return Статус.
     * @throws IOException при грешка.
     */
    public abstract String printTest() throws IOException;

    /**
     * Изпрати служба.
     * @param amount Сума.
     * @return Статус.
     * @throws IOException при грешка.
     */
    public abstract String service(final BigDecimal amount) throws IOException;

    /**
     * Отвори документ.
     * @param operator Оператор.
     * @param password Парола на оператора.
     * @param tillNumber Номер на касата.
     * @param documentNumber Номер на сторнирания документ.
     * @param reasonCode Код на основанието за сторно.
     * @param dateTime Дата и час на сторнирания документ.
     * @param fmin Номер на фискалната памет.
     * @param unp Уникален номер на продажбата.
     * @param invoiceNumber Номер на фактурата.
     * @return Статус.
     * @throws IOException при грешка.
     */
    public abstract String openDocument(final int operator, final String password, final int tillNumber, final int documentNumber, final int reasonCode, final LocalDateTime dateTime,
                                        final String fmin, final String unp, final BigInteger invoiceNumber) throws IOException;

    /**
     * Продажба.
     * @param name Име на продукта.
     * @param quantity Количество.
     * @param price Цена.
     * @param taxGroup Код на данъчна група.
     * @return Статус.
     * @throws IOException при грешка.
     */
    public abstract String sale(final String name, final BigDecimal quantity, final BigDecimal price, final int taxGroup) throws IOException;

    /**
     * Приключва документ.
     * @return Статус.
     * @throws IOException при грешка.
     */
    public abstract String closeDocument() throws IOException;

    /**
     * Изпрати плащане.
     * @param amount Сума.
     * @return Статус.
     * @throws IOException при грешка.
     */
    public abstract String payment(final BigDecimal amount) throws IOException;

    /**
     * Отмени документ.
     * @return Статус.
     * @throws IOException при грешка.
     */
    public abstract String cancelDocument() throws IOException;

    /**
     * Върни статуса на последния документ.
     * @return Статус.
     * @throws IOException при грешка.
     */
    public abstract String getLastDocumentStatus() throws IOException;

    /**
     * Печат фактура информация.
     * @param clientType Тип на номера на клиента.
     * @param eik ЕИК на клиента.
     * @param vat ДДС номер на клиента.
     * @param sellerName Име на продавача.
     * @param receiverName Име на получателя.
     * @param buyerName Име на купувача.
     * @param addressRows Редове на адреса на клиента.
     * @return Статус.
     * @throws IOException при грешка.
     */
    public abstract String printInvoiceData(final int clientType, final String eik, final String vat, final String sellerName, final String receiverName,
                                            final String buyerName, final String[] addressRows) throws IOException;

    /**
     * Чете документ като текст.
     * @param documentNumber номер на документ.
     * @param checkStatus Статус.
     * @return Прочетените редове.
     * @throws IOException при грешка.
     */
    public abstract List<String> readTextDocument(final int documentNumber, final CheckStatus checkStatus) throws IOException;

    /**
     * Чете документ.
     * @param documentNumber номер на документ.
     * @param checkStatus Статус.
     * @return Прочетените редове.
     * @throws IOException при грешка.
     */
    public abstract List<String> readDocument(final int documentNumber, final CheckStatus checkStatus) throws IOException;

    /**
     * Принтиране документ.
     * @param documentNumber номер на документ.
     * @return Статус.
     * @throws IOException при грешка.
     */
    public abstract String printDocument(final int documentNumber) throws IOException;

    /**
     * Информация за дневен отчет.
     * @return Отговор.
     * @throws IOException при грешка.
     */
    public abstract String getDailyReportInfo() throws IOException;

    /**
     * Дневен отчет.
     * @param closeFiscalDay Приключване на деня (Z отчет).
     * @param reportByItems Отчет по артикули.
     * @param reportByDepartments Отчет по департаменти.
     * @return Отговор.
     * @throws IOException при грешка.
     */
    public abstract String dailyReport(boolean closeFiscalDay, boolean reportByItems, boolean reportByDepartments) throws IOException;

    /**
     * Отчет от дата до дата.
     * @param from отчет от дата.
     * @param to отчет до дата.
     * @param isExtendedReport Е разширен отчет.
     * @return Отговор.
     * @throws IOException при грешка.
     */
    public abstract String reportByDate(final LocalDate from, final LocalDate to, boolean isExtendedReport) throws IOException;

    /**
     * Отчет по блокове.
     * @param from блок от.
     * @param to блок до.
     * @param isExtendedReport Е разширен отчет.
     * @return Отговор.
     * @throws IOException при грешка.
     */
    public abstract String reportByBlock(final Integer from, final Integer to, boolean isExtendedReport) throws IOException;

    /**
     * Получи дата и време.
     * @return Дата и време.
     * @throws IOException при грешка.
     */
    public abstract String getDateTime() throws IOException;
}
