/*
 * Drives a fiscal device over a protocol whose frame header carries the length and the command as
 * four ASCII hex-style digits each, with a rolling sequence byte between them. Each public
 * operation builds a tab-terminated CP-1251 field list, calls send(int, byte[]), and returns the
 * stripped reply as text. send retries a silent device up to three times and drops a ten-byte
 * reply header. The document readers page through a document until a reply no longer starts with
 * "0\t".
 */
package com.norbemex.poc.cancellation.device.communication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedList;
import java.util.List;

/**
 * 
 * <b>Класа за работа с фискални принтери.</b>
 */
public class CommunicationProtocolX extends CommunicationProtocol {

	/**
	 * Renders the date and time as dd-MM-yy HH:mm:ss; used only in openDocument.
	 */
	private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("dd-MM-yy HH:mm:ss");
	private static final DecimalFormat QTY_FORMAT = new DecimalFormat("0.000");
	private static final DecimalFormat PRICE_FORMAT = new DecimalFormat("0.00");
	static {
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		QTY_FORMAT.setDecimalFormatSymbols(dfs);
		PRICE_FORMAT.setDecimalFormatSymbols(dfs);
	}

	private byte seq = 0x1F;

	/** @see CommunicationProtocol#CommunicationProtocol(InputStream, OutputStream) */
	public CommunicationProtocolX(InputStream inputStream, OutputStream outputStream) {
		super(inputStream, outputStream);
	}

	/**
	 * The comparison is with byte -1, so seq runs 0x20 to 0x7F, then through the negative bytes
	 * 0x80 to 0xFF, and only then wraps back to 0x20.
	 */
	private byte getSEQ() {
		if (seq == (byte) 0xFF) {
			seq = 0x20;
		} else {
			seq++;
		}
		return seq;
	}

	/**
	 * Базово изпращане и получаване на данни от фискалното устройство.</br>
	 * 
	 * @param cmd
	 *          - команда за фискалното устройство.
	 * @param data
	 *          - информация изпращана към фискалното устройство.
	 * @return - отговор от фискалното устройство.
	 * @throws IOException
	 *           при възникване на грешка при изпращане или получаване на данни от фискалното устройство.
	 */
	private byte[] send(int cmd, byte[] data) throws IOException {
		// An empty payload gives length 0x2A; 5 payload bytes give 0x2F.
		final int len = 0x2a + data.length;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Each 4-bit digit is sent as 0x30 plus its value, so 0x2F becomes '0','0','2','?', since
		// 0x30+0xF is '?'. Only 16 bits of len are sent.
		baos.write((len >> 12 & 0xf) + 0x30);
		baos.write((len >> 8 & 0xf) + 0x30);
		baos.write((len >> 4 & 0xf) + 0x30);
		baos.write((len & 0xf) + 0x30);

		baos.write((getSEQ()));

		// The command uses the same digit form: 0x31 becomes '0','0','3','1'.
		baos.write((cmd >> 12 & 0xf) + 0x30);
		baos.write((cmd >> 8 & 0xf) + 0x30);
		baos.write((cmd >> 4 & 0xf) + 0x30);
		baos.write((cmd & 0xf) + 0x30);

		baos.write(data);
		byte[] buffer = baos.toByteArray();
		byte[] received;
		int retryCount = 3;
		do {
			send(buffer);
			received = receive();
		} while (0 != --retryCount && null == received);
		if (null == received) {
			throw new IOException("Фискалното устройство не отговаря.");
		}

		// The reply payload starts at offset 10 and ends before the first SEPARATOR; if SEPARATOR
		// is at index 14, four bytes are returned.
		byte[] ret = new byte[indexOf(received, SEPARATOR) - 10];
		System.arraycopy(received, 10, ret, 0, ret.length);
		return ret;
	}

	@Override
	public byte[] getCurrentStatus() throws IOException {
		return send(0x4A, new byte[0]);
	}

	/**
	 * Метод изпращащ команда, която предизвиква отговор с конкретна дигностична информация - контролния код на фискалната памет и номера
	 * на версията на фискалния контролер</br>
	 * 
	 * @return
	 * @throws IOException
	 */
	@Override
	public String getDiagnosticInfo() throws IOException {
		byte[] buffer = send(0x5A, new byte[0]);
		return new String(buffer, CP_1251);
	}

	/**
	 * Метод за изпращане на команда към фискалното устройство, който предизвиква отговор, съдържащ текущата дата и час зададени във
	 * фискалното устройство
	 * 
	 * @return
	 * @throws IOException
	 */
	@Override
	public String getDateTime() throws IOException {
		byte[] buffer = send(0x3E, new byte[0]);
		return new String(buffer, CP_1251);
	}

	/**
	 * @throws IOException
	 * @see CommunicationProtocol#printTest()
	 */
	@Override
	public String printTest() throws IOException {
		byte[] buffer = send(0x47, new byte[0]);
		return new String(buffer, CP_1251);
	}

	@Override
	public String service(BigDecimal amount) throws IOException {
		byte[] buffer;
		StringBuilder data = new StringBuilder();
		// amount must not be null, because compareTo would throw. Zero or positive amounts send
		// flag 0 and negative ones flag 1, followed by the absolute value: -5 gives "1\t5.00\t".
		if (BigDecimal.ZERO.compareTo(amount) <= 0) {
			data.append('0');
		} else {
			data.append('1');
		}
		data.append('\t');
		data.append(PRICE_FORMAT.format(amount.abs()));
		data.append('\t');
		buffer = send(0x46, data.toString().getBytes(CP_1251));
		return new String(buffer, CP_1251);
	}

	@Override
	public String openDocument(int operNum, String oper_password, int till_number, int documentNumber, int reasonCode, LocalDateTime datetime,
			String fmin, String unp, BigInteger invoiceNumber) throws IOException {
		// Every field ends with a tab, including empty ones, so each value keeps its fixed
		// position in the list.
		StringBuilder data = new StringBuilder();
		data.append(operNum).append('\t');
		data.append(oper_password).append('\t');
		data.append(till_number).append('\t');
		// reasonCode is sent as a plain number and is not range-checked here.
		data.append(reasonCode).append('\t');
		data.append(documentNumber).append('\t');
		data.append(datetime.format(DATE_TIME_FORMATTER)).append('\t');
		data.append(fmin).append('\t');
		// The invoice marker and the invoice number are separate fields. Without an invoice, both
		// are left empty and only their tabs are written.
		if (null != invoiceNumber) {
			data.append("I");
		}
		data.append('\t');
		if (null != invoiceNumber) {
			data.append(invoiceNumber.abs());
		}
		data.append('\t'); // БУЛСТАТ
		data.append('\t');

		// A null unp leaves its field empty instead of writing the text "null".
		if (null != unp) {
			data.append(unp);
		}
		data.append('\t'); // СТРУКТУРА
		byte[] buffer = send(0x2B, data.toString().getBytes(CP_1251));
		return new String(buffer, CP_1251);
	}

	@Override
	public String sale(String name, BigDecimal quantity, BigDecimal price, int taxgroup) throws IOException {
		StringBuilder data = new StringBuilder();
		data.append(name).append('\t');
		data.append(taxgroup).append('\t');
		data.append(PRICE_FORMAT.format(price)).append('\t');
		data.append(QTY_FORMAT.format(quantity)).append('\t');
		// After the quantity come two empty fields and a field holding 0, each ending with a tab.
		data.append('\t').append('\t').append('0').append('\t');
		byte[] buffer = send(0x31, data.toString().getBytes(CP_1251));
		return new String(buffer, CP_1251);
	}

	@Override
	public String print(String text) throws IOException {
		StringBuilder data = new StringBuilder();
		data.append(text).append('\t');

		byte[] buffer = send(0x36, data.toString().getBytes(CP_1251));
		return new String(buffer, CP_1251);
	}

	@Override
	public String payment(BigDecimal amount) throws IOException {
		StringBuilder data = new StringBuilder();
		// The first field is always 0. A null amount is not handled, because the amount is
		// formatted directly.
		data.append(0).append('\t');
		data.append(PRICE_FORMAT.format(amount)).append('\t');
		byte[] buffer = send(0x35, data.toString().getBytes(CP_1251));
		return new String(buffer, CP_1251);
	}

	@Override
	public String closeDocument() throws IOException {
		byte[] lastStatus = getLastStatus();
		byte[] buffer = null;
		// The status bits come from getLastStatus, not from a new query. Bit 0x08 takes precedence
		// over 0x20, and with neither bit set the method throws without sending anything.
		if ((lastStatus[2] & 0x08) > 0) {
			buffer = send(0x38, new byte[0]);
			return new String(buffer, CP_1251);
		} else if ((lastStatus[2] & 0x20) > 0) {
			buffer = send(0x27, new byte[0]);
			return new String(buffer, CP_1251);
		} else {
			throw new IOException("Няма отворен бон!");
		}
	}

	@Override
	public String cancelDocument() throws IOException {
		byte[] buffer = send(0x3C, new byte[0]);
		return new String(buffer, CP_1251);
	}

	@Override
	public String getLastDocumentStatus() throws IOException {
		byte[] buffer = send(0x4C, new byte[0]);
		return new String(buffer, CP_1251);
	}

	@Override
	public String printInvoiceData(int clientType, String eik, String vat, String sellerName, String receiverName, String buyerName, String[] addressRows)
			throws IOException {
		StringBuilder data = new StringBuilder();
		data.append(sellerName).append('\t');
		data.append(receiverName).append('\t');
		data.append(buyerName).append('\t');
		// Missing address rows leave empty fields, so any array length is accepted, including an
		// empty one.
		if (addressRows.length > 0) {
			data.append(addressRows[0]);
		}
		data.append('\t');
		if (addressRows.length > 1) {
			data.append(addressRows[1]);
		}
		data.append('\t');
		// clientType goes out as a bare number with no range check; EIK and VAT are the last two
		// fields.
		data.append(clientType).append('\t');
		data.append(eik).append('\t');
		data.append(vat).append('\t');

		// Writes the full payload to standard output before every send.
		System.out.println(data);
		byte[] buffer = send(0x39, data.toString().getBytes(CP_1251));
		return new String(buffer, CP_1251);
	}

	@Override
	public List<String> readTextDocument(int docNum, CheckStatus cs) throws IOException {
		StringBuilder data = new StringBuilder();
		// The payloads contain only digits and tabs, so using the default charset here yields the
		// same bytes as CP-1251.
		data.append(0).append('\t').append(docNum).append('\t').append(0).append('\t');
		byte[] buffer = send(0x7D, data.toString().getBytes());
		cs.check(getLastStatus());
		List<String> text = new LinkedList<>();
		text.add(new String(buffer, CP_1251));
		data.setLength(0);
		data.append(1).append('\t').append(docNum).append('\t').append(0).append('\t');
		// After the first reply, the mode-1 request is repeated. The loop ends at the first reply
		// that does not start with "0\t", and that reply is not added to the list.
		do {
			buffer = send(0x7D, data.toString().getBytes());
			cs.check(getLastStatus());
			String tmp = new String(buffer, CP_1251);
			if (!tmp.startsWith("0\t")) {
				break;
			}
			text.add(tmp);
		} while (true);
		return text;
	}

	@Override
	public List<String> readDocument(int docNum, CheckStatus cs) throws IOException {
		StringBuilder data = new StringBuilder();
		data.append(0).append('\t').append(docNum).append('\t').append(0).append('\t');
		byte[] buffer = send(0x7D, data.toString().getBytes());
		cs.check(getLastStatus());
		List<String> text = new LinkedList<>();
		text.add(new String(buffer, CP_1251));
		data.setLength(0);
		// Continuation requests use mode 8 with no document number; paging stops the same way as
		// in readTextDocument.
		data.append(8).append('\t');
		do {
			buffer = send(0x7D, data.toString().getBytes());
			cs.check(getLastStatus());
			String tmp = new String(buffer, CP_1251);
			if (!tmp.startsWith("0\t")) {
				break;
			}
			text.add(tmp);
		} while (true);
		return text;
	}

	@Override
	public String printDocument(int docNum) throws IOException {
		StringBuilder data = new StringBuilder();
		// Mode 3 with the document number is sent in a single exchange, with no status check.
		data.append(3).append('\t').append(docNum).append('\t').append(0).append('\t');

		byte[] buffer = send(0x7D, data.toString().getBytes());
		return new String(buffer, CP_1251);
	}

	@Override
	public String getDailyReportInfo() throws IOException {
		StringBuilder data = new StringBuilder();
		// The only field sent is 0.
		data.append('0').append('\t');
		byte[] buffer = send(0x41, data.toString().getBytes(CP_1251));
		return new String(buffer, CP_1251);
	}

	@Override
	public String dailyReport(boolean closeFiscalDay, boolean reportByItems, boolean reportByDepartments) throws IOException {
		// The items report (G) and the departments report (D) are sent first, in that order, as
		// separate 0x45 commands. Their replies are discarded unless DEBUG is set.
		if (reportByItems) {
			byte[] report = send(0x45, "G\t".getBytes(CP_1251));
			if (DEBUG) {
				System.out.println(new String(report, CP_1251));
			}
		}
		if (reportByDepartments) {
			byte[] report = send(0x45, "D\t".getBytes(CP_1251));
			if (DEBUG) {
				System.out.println(new String(report, CP_1251));
			}
		}
		// Only the reply to the final Z or X request is returned; Z is chosen when closeFiscalDay
		// is set.
		byte[] report = send(0x45, closeFiscalDay ? "Z\t".getBytes(CP_1251) : "X\t".getBytes(CP_1251));
		return new String(report, CP_1251);
	}

	@Override
	public String reportByDate(LocalDate startDate, LocalDate endDate, boolean detailed) throws IOException {
		DateTimeFormatter fmt = DateTimeFormatter.ofPattern("dd-MM-yy");
		StringBuilder data = new StringBuilder();
		// The detailed flag is sent as the first field, and command 0x5E is used either way; dates
		// use the dd-MM-yy format.
		data.append(detailed ? 1 : 0);
		data.append('\t');
		data.append(startDate.format(fmt));
		data.append('\t');
		data.append(endDate.format(fmt));
		data.append('\t');
		byte[] buffer = send(0x5E, data.toString().getBytes(CP_1251));
		return new String(buffer, CP_1251);
	}

	@Override
	public String reportByBlock(Integer startBlock, Integer endBlock, boolean detailed) throws IOException {
		StringBuilder data = new StringBuilder();
		data.append(detailed ? 1 : 0);
		data.append('\t');
		// Block numbers are written unpadded, and a null Integer is appended as the text "null".
		data.append(startBlock);
		data.append('\t');
		data.append(endBlock);
		data.append('\t');
		byte[] buffer = send(0x5F, data.toString().getBytes(CP_1251));
		return new String(buffer, CP_1251);

	}

}
