/*
 * STAND-IN, NOT THE DEVICE: a plain stand-in for a Bulgarian fiscal printer, so that the program's
 * device classes can run on a machine without one. It plays the printer's side of the protocols that
 * the device classes speak, over TCP on loopback (and over a serial line through socat), keeps its
 * state (clock, cash in the drawer, open receipt, daily sums, electronic journal) in memory, and
 * writes what the printer would print to its standard output.
 *
 * Start: java stubs/com/norbemex/poc/stub/FiscalPrinterStub.java MODEL PORT FDIN FMIN JOURNAL
 */
package com.norbemex.poc.stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Стенд на фискално устройство.
 */
public class FiscalPrinterStub {

    private static final Charset CP_1251 = Charset.forName("cp1251");
    private static final String TAXES = "АБВГДЕЖЗ";
    private static final DateTimeFormatter JOURNAL_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter X_TIME = DateTimeFormatter.ofPattern("dd-MM-yy HH:mm:ss");
    private static final DateTimeFormatter FP_TIME = DateTimeFormatter.ofPattern("ddMMyyHHmmss");
    private static final DateTimeFormatter AZ_TIME = DateTimeFormatter.ofPattern("dd.MM.yy HH:mm:ss");
    private static final DateTimeFormatter AZ_DOCUMENT_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
    private static final DateTimeFormatter PRINT_TIME = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");

    /**
     * Артикул от бон.
     */
    public static class Sale {
        public String name;
        public int tax;
        public BigDecimal price;
        public BigDecimal qty;
        public final List<String> comments = new ArrayList<>();

        public BigDecimal amount() {
            return price.multiply(qty).setScale(2, RoundingMode.HALF_UP);
        }
    }

    /**
     * Бон от контролната лента.
     */
    public static class Receipt {
        public int number;
        public LocalDateTime dateTime;
        public String unp;
        public boolean storno;
        public String stornoOf = "";
        public final List<Sale> sales = new ArrayList<>();
        public final List<String> comments = new ArrayList<>();
        public String invoice;
        public String eik;
        public int clientType;
        public BigDecimal paid = new BigDecimal("0.00");

        public BigDecimal total() {
            return sales.stream().map(Sale::amount).reduce(BigDecimal.ZERO, BigDecimal::add);
        }
    }

    private final String model;
    private final String fdin;
    private final String fmin;
    private final PrintStream paper;
    private final ServerSocket server;

    /** Часовник на устройството: на машината, докато тест не го премести. */
    public Clock clock = Clock.systemDefaultZone();
    /** Касова наличност. */
    public BigDecimal cash = new BigDecimal("0.00");
    public BigDecimal cashIn = new BigDecimal("0.00");
    public BigDecimal cashOut = new BigDecimal("0.00");
    /** Оборот по данъчни групи от последния Z отчет. */
    public final BigDecimal[] dailySums = new BigDecimal[8];
    /** Брой Z отчети. */
    public int zReports;
    /** Контролна лента. */
    public final List<Receipt> journal = new ArrayList<>();
    /** Отворен бон. */
    public Receipt open;
    private Sale pendingComments = new Sale();
    private boolean error, invalidCommand, notPermitted, syntaxError;
    private Receipt reading;
    private int readingRow, readingRecord;

    public FiscalPrinterStub(String model, int port, String fdin, String fmin, Path journalFile, PrintStream paper) throws IOException {
        this.model = model;
        this.fdin = fdin;
        this.fmin = fmin;
        this.paper = paper;
        Arrays.fill(dailySums, new BigDecimal("0.00"));
        loadJournal(journalFile);
        this.server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "fiscal-printer-stub");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 5) {
            System.err.println("Usage: FiscalPrinterStub MODEL PORT FDIN FMIN JOURNAL");
            System.exit(2);
        }
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        FiscalPrinterStub stub = new FiscalPrinterStub(args[0], Integer.parseInt(args[1]), args[2], args[3], Path.of(args[4]), out);
        out.printf("%s %s %s listens on 127.0.0.1:%d%n", args[0], args[2], args[3], stub.getPort());
        Thread.currentThread().join();
    }

    // Journal ----------------------------------------------------------------

    private void loadJournal(Path file) throws IOException {
        Receipt receipt = null;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "R" -> {
                    receipt = new Receipt();
                    receipt.number = Integer.parseInt(f[1]);
                    receipt.dateTime = LocalDateTime.parse(f[2], JOURNAL_TIME);
                    receipt.unp = f[3];
                    journal.add(receipt);
                }
                case "A" -> {
                    Sale sale = new Sale();
                    sale.name = f[1];
                    sale.tax = TAXES.indexOf(f[2]);
                    sale.price = new BigDecimal(f[3]);
                    sale.qty = new BigDecimal(f[4]);
                    if (f.length > 5 && !f[5].isEmpty()) {
                        sale.comments.addAll(List.of(f[5].split(";")));
                    }
                    receipt.sales.add(sale);
                    addDaily(sale);
                }
                case "C" -> receipt.comments.add(f[1]);
                case "I" -> {
                    receipt.invoice = f[1];
                    receipt.eik = f[2];
                    receipt.clientType = Integer.parseInt(f[3]);
                }
                default -> { }
            }
        }
    }

    private void addDaily(Sale sale) {
        dailySums[sale.tax] = dailySums[sale.tax].add(sale.amount());
    }

    private int nextNumber() {
        return journal.stream().mapToInt(r -> r.number).max().orElse(0) + 1;
    }

    private Receipt find(int number) {
        return journal.stream().filter(r -> r.number == number).findFirst().orElse(null);
    }

    /**
     * Печатният текст на бон, ред по ред.
     */
    public List<String> text(Receipt r) {
        List<String> rows = new ArrayList<>();
        rows.add(r.storno ? "СТОРНО БОН" : "ФИСКАЛЕН БОН");
        if (r.storno) {
            rows.add(r.stornoOf);
        }
        for (Sale s : r.sales) {
            s.comments.forEach(c -> rows.add("#" + c + "#"));
            rows.add(String.format("%s  %s x %s  %s %s", s.name, s.qty.setScale(3), s.price.setScale(2), s.amount(), TAXES.charAt(s.tax)));
        }
        r.comments.forEach(c -> rows.add("#" + c + "#"));
        rows.add(" О Б Щ А   С У М А   " + r.total());
        for (int t = 0; t < 8; t++) {
            final int tax = t;
            BigDecimal sum = r.sales.stream().filter(s -> s.tax == tax).map(Sale::amount).reduce(null, (a, b) -> a == null ? b : a.add(b));
            if (sum != null) {
                rows.add("Сума*" + TAXES.charAt(t) + " " + sum);
            }
        }
        if (r.invoice != null) {
            rows.add("ФАКТУРА " + r.invoice + " ЕИК " + r.eik);
        }
        rows.add(String.format("%07d %s", r.number, r.dateTime.format(PRINT_TIME)));
        rows.add(r.unp);
        rows.add(fdin + " " + fmin);
        return rows;
    }

    private String printCopy(String number, String answer) {
        Receipt receipt = find(Integer.parseInt(number));
        if (receipt == null) {
            return notPermitted();
        }
        print("КОПИЕ НА БОН", text(receipt));
        return answer;
    }

    private void startReading(String number) {
        reading = find(Integer.parseInt(number));
        readingRow = readingRecord = 0;
    }

    private void print(String title, List<String> rows) {
        paper.println("---------- " + title + " ----------");
        rows.forEach(paper::println);
        paper.println();
    }

    // Connection -------------------------------------------------------------

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                InputStream in = new BufferedInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                byte[] frame;
                while ((frame = readFrame(in)) != null) {
                    synchronized (this) {
                        out.write(answer(frame, in, out));
                    }
                    out.flush();
                }
            } catch (IOException e) {
                if (!server.isClosed()) {
                    System.err.println("stub: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Чете кадър от преамбюла до терминатора и връща байтовете между преамбюла и постамбюла.
     */
    private static byte[] readFrame(InputStream in) throws IOException {
        int ch;
        while ((ch = in.read()) != 0x01) {
            if (ch == -1) {
                return null;
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        while ((ch = in.read()) != 0x05) {
            if (ch == -1) {
                return null;
            }
            body.write(ch);
        }
        // The four checksum bytes between 0x05 and 0x03 are read and thrown away unchecked, so a
        // damaged frame is still executed; the real printer answers a bad checksum with NAK
        // (0x15), which this stub never sends.
        while ((ch = in.read()) != 0x03) {
            if (ch == -1) {
                return null;
            }
        }
        return body.toByteArray();
    }

    private boolean isX() {
        return model.endsWith("X");
    }

    private boolean isDaisy() {
        return !isX() && !isECR() && !model.startsWith("FP");
    }

    private boolean isECR() {
        return model.equals("DP-150") || model.equals("DP-25");
    }

    private byte[] answer(byte[] body, InputStream in, OutputStream out) throws IOException {
        error = invalidCommand = notPermitted = syntaxError = false;
        int headerLength = isX() ? 9 : 3;
        // The sequence number is only echoed back, so a repeated frame runs its command again; the
        // real printer skips a repeated sequence number and resends its last answer instead.
        int seq = body[isX() ? 4 : 1] & 0xFF;
        int cmd;
        if (isX()) {
            cmd = 0;
            for (int i = 5; i < 9; i++) {
                cmd = (cmd << 4) | ((body[i] - 0x30) & 0x0F);
            }
        } else {
            cmd = body[2] & 0xFF;
        }
        String data = new String(body, headerLength, body.length - headerLength, CP_1251);
        String response;
        try {
            if (isDaisy() && cmd == 0xC3 && data.split(",").length == 4) {
                lines(in, out, Integer.parseInt(data.split(",")[1]), data.endsWith(",A"));
                response = "";
            } else {
                response = isX() ? commandX(cmd, data) : isDaisy() ? commandAZ(cmd, data) : commandFP(cmd, data);
            }
        } catch (RuntimeException e) {
            syntaxError = error = true;
            response = "-111024\t";
        }
        return frame(seq, cmd, response.getBytes(CP_1251));
    }

    private byte[] status() {
        // Only the syntax, invalid-command, error, not-permitted and receipt-open bits ever change
        // here; the paper, cover and fiscal-memory conditions that the real printer reports in
        // these bytes are never raised.
        byte[] status = new byte[isX() ? 8 : 6];
        Arrays.fill(status, (byte) 0x80);
        if (error) {
            status[0] |= 0x20;
        }
        if (syntaxError) {
            status[0] |= 0x01;
        }
        if (invalidCommand) {
            status[0] |= 0x02;
        }
        if (notPermitted) {
            status[1] |= 0x02;
        }
        if (open != null) {
            status[2] |= 0x08;
        } else {
            status[2] |= 0x40;
        }
        return status;
    }

    private byte[] frame(int seq, int cmd, byte[] data) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        if (isX()) {
            int len = 0x20 + 10 + data.length + 1 + 8;
            for (int shift = 12; shift >= 0; shift -= 4) {
                frame.write(((len >> shift) & 0x0F) + 0x30);
            }
            frame.write(seq);
            for (int shift = 12; shift >= 0; shift -= 4) {
                frame.write(((cmd >> shift) & 0x0F) + 0x30);
            }
        } else {
            frame.write(0x20 + 4 + data.length + 1 + 6);
            frame.write(seq);
            frame.write(cmd);
        }
        frame.writeBytes(data);
        frame.write(0x04);
        frame.writeBytes(status());
        frame.write(0x05);
        int sum = 0;
        for (byte b : frame.toByteArray()) {
            sum += b & 0xFF;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x01);
        out.writeBytes(frame.toByteArray());
        for (int shift = 12; shift >= 0; shift -= 4) {
            out.write(((sum >> shift) & 0x0F) + 0x30);
        }
        out.write(0x03);
        return out.toByteArray();
    }

    private String notPermitted() {
        error = notPermitted = true;
        return "-111008\t";
    }

    // Receipt operations shared by the protocols -----------------------------

    private String money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private boolean service(BigDecimal amount) {
        if (cash.add(amount).signum() < 0) {
            return false;
        }
        cash = cash.add(amount);
        if (amount.signum() > 0) {
            cashIn = cashIn.add(amount);
            print("СЛУЖЕБНО ВЪВЕДЕНИ", List.of(money(amount)));
        } else if (amount.signum() < 0) {
            cashOut = cashOut.add(amount.negate());
            print("СЛУЖЕБНО ИЗВЕДЕНИ", List.of(money(amount.negate())));
        }
        return true;
    }

    /**
     * Основанието за сторно по кода, който Datecs изпраща.
     */
    private static String reasonText(String code) {
        return switch (code) {
            case "0" -> "ОПЕРАТОРСКА ГРЕШКА";
            case "1" -> "ВРЪЩАНЕ/РЕКЛАМАЦИЯ";
            default -> "НАМАЛЯВАНЕ НА ДАНЪЧНА ОСНОВА";
        };
    }

    private void openStorno(int operator, int document, String dateTime, String fminOfDocument, String unp, String reason, String invoice) {
        open = new Receipt();
        open.storno = true;
        open.number = nextNumber();
        open.stornoOf = String.format("%s ПО БОН %07d/%s ФП %s", reason, document, dateTime, fminOfDocument);
        open.unp = unp != null && !unp.isBlank() ? unp : String.format("%s-%04d-%07d", fdin, operator, open.number);
        open.invoice = invoice != null && !invoice.isBlank() ? invoice : null;
    }

    private void sale(String name, int tax, BigDecimal price, BigDecimal qty) {
        Sale sale = pendingComments;
        pendingComments = new Sale();
        sale.name = name;
        sale.tax = tax;
        sale.price = price;
        sale.qty = qty;
        open.sales.add(sale);
    }

    private void freeText(String text) {
        if (open == null) {
            return;
        }
        pendingComments.comments.add(text);
    }

    /**
     * This stub can only open storno receipts, so closing always prints a storno and takes the
     * total out of the drawer; command 0x30, which opens a normal fiscal receipt on the real
     * printer, gets the invalid-command answer in commandX and commandFP.
     */
    private void closeReceipt() {
        open.comments.addAll(pendingComments.comments);
        pendingComments = new Sale();
        open.dateTime = LocalDateTime.now(clock).withNano(0);
        cash = cash.subtract(open.total());
        cashOut = cashOut.add(open.total());
        journal.add(open);
        print("СТОРНО БОН", text(open));
        open = null;
    }

    private void cancelReceipt() {
        print("АНУЛИРАН БОН", List.of(String.format("%07d", open.number)));
        open = null;
        pendingComments = new Sale();
    }

    private String report(String kind, boolean zero) {
        StringBuilder sums = new StringBuilder();
        List<String> rows = new ArrayList<>();
        for (int t = 0; t < 8; t++) {
            sums.append(money(dailySums[t])).append('\t');
            rows.add("Оборот " + TAXES.charAt(t) + " " + money(dailySums[t]));
        }
        if (zero) {
            zReports++;
            Arrays.fill(dailySums, new BigDecimal("0.00"));
        }
        print(kind, rows);
        return sums.toString();
    }

    // Datecs X ---------------------------------------------------------------

    private String commandX(int cmd, String data) {
        String[] f = data.split("\t", -1);
        switch (cmd) {
            case 0x4A:
                return "0\t";
            case 0x5A:
                // Returns a fixed firmware string and checksum whatever the model, where the real
                // printer reports its own.
                return String.format("%s,1.00BG 01Jan26 1200,FFFF,00000000,%s,%s", model, fdin, fmin);
            // The clock can be read but not set: 0x3D, which sets the date and time on the real
            // printer, gets the invalid-command answer here, so only assigning the clock field
            // moves the device time.
            case 0x3E:
                return "0\t" + LocalDateTime.now(clock).format(X_TIME) + "\t";
            case 0x47:
                print("ТЕСТ", List.of(model, fdin + " " + fmin, LocalDateTime.now(clock).format(PRINT_TIME)));
                return "0\t";
            case 0x46: {
                BigDecimal amount = new BigDecimal(f[1]);
                if (!service("1".equals(f[0]) ? amount.negate() : amount)) {
                    return notPermitted();
                }
                return "0\t" + money(cash) + "\t" + money(cashIn) + "\t" + money(cashOut) + "\t";
            }
            case 0x4C:
                if (open == null) {
                    return "0\t0\t" + nextNumber() + "\t0\t0.00\t0.00\t";
                }
                return "0\t1\t" + open.number + "\t" + open.sales.size() + "\t" + money(open.total()) + "\t0.00\t";
            case 0x41: {
                StringBuilder sums = new StringBuilder("0\t" + zReports + "\t");
                Arrays.stream(dailySums).forEach(s -> sums.append(money(s)).append('\t'));
                return sums.toString();
            }
            case 0x45:
                if (open != null) {
                    return notPermitted();
                }
                return switch (f[0]) {
                    case "Z" -> "0\t" + (zReports + 1) + "\t" + report("ДНЕВЕН ОТЧЕТ С НУЛИРАНЕ", true);
                    case "X" -> "0\t" + zReports + "\t" + report("ДНЕВЕН ОТЧЕТ БЕЗ НУЛИРАНЕ", false);
                    default -> "0\t" + zReports + "\t" + report("ОТЧЕТ " + f[0], false);
                };
            case 0x5E:
            case 0x5F:
                // Periodic reports print only the requested range and kind; no fiscal-memory data
                // is read or returned.
                print(cmd == 0x5E ? "ПЕРИОДИЧЕН ОТЧЕТ ПО ДАТА" : "ПЕРИОДИЧЕН ОТЧЕТ ПО БЛОК", List.of(f[1] + " - " + f[2], "1".equals(f[0]) ? "ПОДРОБЕН" : "СЪКРАТЕН"));
                return "0\t";
            case 0x2B: {
                if (open != null) {
                    return notPermitted();
                }
                // The operator password in f[1] is never read, either here or in openFP, openECR
                // and the 0x30 branch of commandAZ, so any password is accepted; the real printer
                // refuses a wrong one.
                openStorno(Integer.parseInt(f[0]), Integer.parseInt(f[4]), f[5], f[6], f[10], reasonText(f[3]), "I".equals(f[7]) ? f[8] : null);
                return "0\t" + open.number + "\t";
            }
            case 0x31:
                if (open == null) {
                    return notPermitted();
                }
                sale(f[0], Integer.parseInt(f[1]) - 1, new BigDecimal(f[2]), new BigDecimal(f[3]));
                return "0\t" + open.number + "\t";
            case 0x36:
                freeText(f[0]);
                return "0\t";
            case 0x35:
                if (open == null) {
                    return notPermitted();
                }
                if (open.total().compareTo(cash) > 0) {
                    return notPermitted();
                }
                // The amount and payment type are ignored, and the answer always reports the whole
                // sum as paid with no change; commandFP, by contrast, adds up partial payments as
                // the real printer does.
                return "0\tD\t0.00\t";
            case 0x39:
                if (open == null) {
                    return notPermitted();
                }
                open.clientType = Integer.parseInt(f[5]);
                open.eik = f[6];
                return "0\t";
            case 0x38:
                if (open == null) {
                    return notPermitted();
                }
                int number = open.number;
                closeReceipt();
                return "0\t" + number + "\t";
            case 0x3C:
                if (open == null) {
                    return notPermitted();
                }
                cancelReceipt();
                return "0\t";
            case 0x7D:
                return journalX(f);
            default:
                error = invalidCommand = true;
                return "-111001\t";
        }
    }

    private String journalX(String[] f) {
        switch (f[0]) {
            case "0":
                startReading(f[1]);
                if (reading == null) {
                    return "-111050\t";
                }
                return String.format("0\t%d\t%d\t%s\t%d\t%d\t", reading.number, reading.number, reading.dateTime.format(X_TIME), reading.storno ? 2 : 1, zReports + 1);
            case "1": {
                List<String> rows = reading != null ? text(reading) : List.of();
                return readingRow < rows.size() ? "0\t" + rows.get(readingRow++) + "\t" : "-111050\t";
            }
            case "8": {
                List<String[]> records = reading != null ? records(reading) : List.of();
                return readingRecord < records.size() ? "0\t" + String.join("\t", records.get(readingRecord++)) + "\t" : "-111050\t";
            }
            case "3":
                return printCopy(f[1], "0\t");
            default:
                syntaxError = error = true;
                return "-111024\t";
        }
    }

    /**
     * Записите на бон в контролната лента: заглавие, артикули и сума, по 14 колони.
     */
    private List<String[]> records(Receipt r) {
        List<String[]> records = new ArrayList<>();
        String number = String.valueOf(r.number);
        records.add(new String[] {"H", number, r.dateTime.format(X_TIME), r.unp, "", "", "", "", "", "", "", "", "", ""});
        for (Sale s : r.sales) {
            records.add(new String[] {"S", number, String.valueOf(s.tax + 1), "", s.name, money(s.price), s.qty.setScale(3).toPlainString(), money(s.amount()), "", "", "", "", "", ""});
        }
        records.add(new String[] {"T", number, "", "", "", "", "", "", money(r.total()), r.invoice != null ? r.invoice : "", r.invoice != null ? r.eik : "", "", "", ""});
        return records;
    }


    // Datecs FP and ECR ------------------------------------------------------

    private static String cents(BigDecimal amount) {
        return String.format("%+d", amount.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact());
    }

    private String commandFP(int cmd, String data) {
        switch (cmd) {
            case 0x4A:
                return "0";
            case 0x5A:
                return String.format("%s,1.00BG 01Jan26 1200,FFFF,00000000,%s,%s", model, fdin, fmin);
            case 0x3E:
                return LocalDateTime.now(clock).format(X_TIME);
            case 0x47:
                print("ТЕСТ", List.of(model, fdin + " " + fmin, LocalDateTime.now(clock).format(PRINT_TIME)));
                return "P";
            case 0x46:
                if (!data.isEmpty() && !service(new BigDecimal(data))) {
                    return notPermitted();
                }
                return "P," + cents(cash) + "," + cents(cashIn) + "," + cents(cashOut);
            case 0x4C:
                return open == null ? "0,0000,+0" : String.format("1,%04d,%s", open.sales.size(), cents(open.total()));
            case 0x41:
                return String.join(",", Arrays.stream(dailySums).map(FiscalPrinterStub::cents).toArray(String[]::new));
            case 0x45:
            case 0x6C:
            case 0x75:
            case 0x76:
                if (open != null) {
                    return notPermitted();
                }
                boolean zero = data.equals("0");
                return (zReports + (zero ? 1 : 0)) + "," + report(zero ? "ДНЕВЕН ОТЧЕТ С НУЛИРАНЕ" : "ДНЕВЕН ОТЧЕТ БЕЗ НУЛИРАНЕ", zero).replace('\t', ',');
            case 0x5E:
            case 0x4F:
            case 0x49:
            case 0x5F:
                print(cmd == 0x5E || cmd == 0x4F ? "ПЕРИОДИЧЕН ОТЧЕТ ПО ДАТА" : "ПЕРИОДИЧЕН ОТЧЕТ ПО БЛОК", List.of(data.replace(",", " - "), cmd == 0x5E || cmd == 0x49 ? "ПОДРОБЕН" : "СЪКРАТЕН"));
                return "P";
            case 0x2E:
                return isECR() ? openECR(data.split(",", -1)) : openFP(data.split(",", -1));
            case 0x31: {
                if (open == null) {
                    return notPermitted();
                }
                String[] f = data.split("\t", -1);
                String[] priceQty = f[1].substring(1).split("\\*");
                sale(f[0], TAXES.indexOf(f[1].charAt(0)), new BigDecimal(priceQty[0]), new BigDecimal(priceQty[1]));
                return "P," + open.number;
            }
            case 0x36:
                freeText(data);
                return "P";
            case 0x35: {
                if (open == null || open.total().compareTo(cash) > 0) {
                    return notPermitted();
                }
                // [редове]<TAB>[<начин на плащане><сума>]: без сума се плаща целият остатък
                String[] f = data.split("\t", -1);
                open.paid = f.length > 1 && f[1].length() > 1 ? open.paid.add(new BigDecimal(f[1].substring(1))) : open.total();
                return "D" + cents(open.total().subtract(open.paid).max(BigDecimal.ZERO));
            }
            case 0x39: {
                if (open == null) {
                    return notPermitted();
                }
                String[] f = data.split("\t", -1);
                if (isECR()) {
                    open.eik = f[0];
                    open.clientType = Integer.parseInt(f[1]);
                } else {
                    open.clientType = Math.max(0, " #*^".indexOf(f[0].charAt(0)));
                    open.eik = open.clientType > 0 ? f[0].substring(1) : f[0];
                }
                return "P";
            }
            case 0x38: {
                if (open == null) {
                    return notPermitted();
                }
                int number = open.number;
                closeReceipt();
                return number + "," + number;
            }
            case 0x3C:
                if (open == null) {
                    return notPermitted();
                }
                cancelReceipt();
                return "P";
            case 0x77:
                return journalFP(data);
            case 0x7D:
                if (isECR()) {
                    return journalECR(data.split(",", -1));
                }
                // fall through
            default:
                error = invalidCommand = true;
                return "F";
        }
    }

    /**
     * Оператор,парола,каса[,I фактура],E|R|T документ[,УНП,дата и час,ФП].
     */
    private String openFP(String[] f) {
        if (open != null) {
            return notPermitted();
        }
        int i = 3;
        String invoice = f[i].startsWith("I") ? f[i++].substring(1) : null;
        String reason = reasonText(String.valueOf("ERT".indexOf(f[i].charAt(0))));
        int document = Integer.parseInt(f[i].substring(1));
        boolean full = f.length > i + 3;
        openStorno(Integer.parseInt(f[0]), document, full ? LocalDateTime.parse(f[i + 2], FP_TIME).format(X_TIME) : "", full ? f[i + 3] : "",
                full ? f[i + 1] : null, reason, invoice);
        return "P," + open.number;
    }

    /**
     * Оператор,парола,УНП,каса,основание,документ,дата и час,ФП[,I,фактура,].
     */
    private String openECR(String[] f) {
        if (open != null) {
            return notPermitted();
        }
        openStorno(Integer.parseInt(f[0]), Integer.parseInt(f[5]), LocalDateTime.parse(f[6], FP_TIME).format(X_TIME), f[7], f[2], reasonText(f[4]),
                f.length > 9 && "I".equals(f[8]) ? f[9] : null);
        return "P," + open.number;
    }

    private String journalFP(String data) {
        String[] f = data.split(",", -1);
        switch (f[0]) {
            case "W":
            case "R":
                startReading(f[f.length - 1]);
                return f[0].equals("W") ? nextRecordFP() : nextRowFP();
            case "w":
                return nextRecordFP();
            case "N":
                return nextRowFP();
            case "P":
                return printCopy(f[2], "P");
            default:
                syntaxError = error = true;
                return "F";
        }
    }

    private String nextRowFP() {
        List<String> rows = reading != null ? text(reading) : List.of();
        return readingRow < rows.size() ? "P," + rows.get(readingRow++) : "F";
    }

    private String nextRecordFP() {
        if (reading == null) {
            return "F";
        }
        List<String> records = new ArrayList<>();
        String time = reading.dateTime.format(PRINT_TIME);
        records.add("D," + time + "," + time);
        records.add("U," + reading.unp + ",1,1," + reading.number + ",0");
        for (Sale s : reading.sales) {
            records.add(String.join(",", "R", String.valueOf(s.tax + 1), "20.00", money(s.price), s.qty.setScale(3).toPlainString(), "0.00", money(s.amount()), s.name));
        }
        StringBuilder total = new StringBuilder("T,0,0.00,0,0.00,0,0.00,0," + money(reading.total()));
        for (int t = 0; t < 8; t++) {
            final int tax = t;
            total.append(',').append(money(reading.sales.stream().filter(s -> s.tax == tax).map(Sale::amount).reduce(BigDecimal.ZERO, BigDecimal::add)));
        }
        records.add(total.toString());
        if (reading.invoice != null) {
            records.add("I," + reading.invoice + "," + reading.eik + "," + reading.clientType);
        }
        return readingRecord < records.size() ? records.get(readingRecord++) : "F";
    }

    private String journalECR(String[] f) {
        switch (f[0]) {
            case "0":
                startReading(f[1]);
                return reading == null ? "F" : String.format("P,%d,%s,%d,%d", reading.number, reading.dateTime.format(X_TIME), reading.storno ? 2 : 1, zReports + 1);
            case "1":
                return nextRowFP();
            case "5": {
                if (reading == null) {
                    return "F";
                }
                List<String> records = new ArrayList<>();
                records.add("P,3,1," + reading.number + "," + reading.unp + ",0");
                for (Sale s : reading.sales) {
                    records.add(String.format("P,4,%d,%d,%d,%d,%s", s.price.movePointRight(2).intValueExact(), s.qty.movePointRight(3).intValueExact(),
                            s.amount().movePointRight(2).intValueExact(), s.tax + 1, s.name));
                }
                records.add("P,6," + reading.total().movePointRight(2).intValueExact());
                if (reading.invoice != null) {
                    records.add("P,8," + reading.invoice + "," + reading.eik + "," + reading.clientType);
                }
                return readingRecord < records.size() ? records.get(readingRecord++) : "F";
            }
            case "3":
                return printCopy(f[1], "P");
            default:
                syntaxError = error = true;
                return "F";
        }
    }


    // Daisy (AZ) -------------------------------------------------------------

    private String commandAZ(int cmd, String data) {
        switch (cmd) {
            case 0x4A:
                return new String(status(), CP_1251);
            case 0x3E:
                return LocalDateTime.now(clock).format(AZ_TIME);
            case 0x46:
                if (!service(new BigDecimal(data))) {
                    return notPermitted();
                }
                return "P," + money(cash) + "," + money(cashIn) + "," + money(cashOut);
            case 0x4C:
                return open == null ? "0,0,0" : "1," + open.sales.size() + "," + open.total().movePointRight(2).intValueExact();
            case 0x41: {
                StringBuilder sums = new StringBuilder();
                Arrays.stream(dailySums).forEach(sum -> sums.append(sum.movePointRight(2).intValueExact()).append(','));
                return sums.append("0,0,0,0,0,0,0,0").toString();
            }
            case 0x30: {
                if (open != null || data.isEmpty()) {
                    return notPermitted();
                }
                // оператор,парола,УНП<TAB>R|C фактура,основание,документ,дата и час<TAB>ФП
                String[] parts = data.split("\t", -1);
                String[] head = parts[0].split(",", -1);
                String[] document = parts[1].split(",", -1);
                String invoice = document[0].startsWith("C") ? document[0].substring(1) : null;
                int i = invoice != null ? 1 : 0;
                String usn = invoice != null ? document[1] : document[0].substring(1);
                String reason = switch (usn) {
                    case "0" -> "ВРЪЩАНЕ/РЕКЛАМАЦИЯ";
                    case "1" -> "ОПЕРАТОРСКА ГРЕШКА";
                    default -> "НАМАЛЯВАНЕ НА ДАНЪЧНА ОСНОВА";
                };
                openStorno(Integer.parseInt(head[0]), Integer.parseInt(document[i + 1]), document[i + 2], parts[2], head[2], reason, invoice);
                return "P," + open.number;
            }
            case 0x39:
                if (open == null) {
                    return notPermitted();
                }
                open.eik = data.split("\t", -1)[0];
                return "P";
            case 0x82:
                if (open == null) {
                    return notPermitted();
                }
                cancelReceipt();
                return "P";
            case 0xC3:
                return printCopy(data.split(",")[1], "P");
            default:
                return commandFP(cmd, data);
        }
    }

    /**
     * Чете бон от контролната лента по редове: всеки ред 0x1A, текст, CR LF, потвърден от компютъра с 0x11, до реда E.
     */
    private void lines(InputStream in, OutputStream out, int number, boolean document) throws IOException {
        Receipt r = find(number);
        List<String> lines = new ArrayList<>();
        if (r != null) {
            if (document) {
                lines.add(String.format("D\t%d %s\t1\t%d\t1\t%d\t%s\t%s", r.number, r.dateTime.format(AZ_DOCUMENT_TIME), r.storno ? 2 : 1, zReports + 1, r.unp,
                        r.invoice != null ? r.invoice : ""));
            }
            text(r).forEach(row -> lines.add(document ? "T\t1 1 " + row : row));
            if (document && r.invoice != null) {
                lines.add("C\t" + r.eik);
            }
            if (document) {
                for (Sale s : r.sales) {
                    lines.add(String.format("S\t%s\t%s\t%d", s.name, s.qty.setScale(3).toPlainString(), s.price.movePointRight(2).intValueExact()));
                }
            }
        }
        lines.add("E");
        for (String line : lines) {
            out.write(0x1A);
            out.write((line + "\r\n").getBytes(CP_1251));
            out.flush();
            if (!line.equals("E") && in.read() != 0x11) {
                throw new IOException("no acknowledge");
            }
        }
    }

}
