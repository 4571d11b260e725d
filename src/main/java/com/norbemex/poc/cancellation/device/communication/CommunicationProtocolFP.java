/*
 * Drives a fiscal device over a simple framed protocol: each public operation builds a short ASCII
 * or CP-1251 payload, hands it to send(int, byte[]) together with a one-byte command code, and
 * decodes the stripped reply as CP-1251 text. send prefixes a length byte and a rolling sequence
 * number, retries a silent device, and cuts the reply down to its payload. Several operations
 * depend on device state: closeDocument chooses its command from status bits, and the two document
 * readers keep requesting until the device signals the end.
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
public class CommunicationProtocolFP extends CommunicationProtocol {

	/**
	 * Renders day, month, two-digit year, hours, minutes and seconds with no separators, giving 12
	 * characters; used by the nine-argument openDocument.
	 */
	protected static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("ddMMyyHHmmss");
	private static final DecimalFormat QTY_FORMAT = new DecimalFormat("0.000");
	private static final DecimalFormat PRICE_FORMAT = new DecimalFormat("0.00");
	static {
		// Forcing '.' keeps the decimal separator fixed whatever the default locale is, so 12.5
		// always goes out as "12.50" and never as "12,50".
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		QTY_FORMAT.setDecimalFormatSymbols(dfs);
		PRICE_FORMAT.setDecimalFormatSymbols(dfs);
	}

	/**
	 * Starts one below 0x20, so the first frame sent carries sequence 0x20.
	 */
	private byte seq = 0x1F;

	/** @see CommunicationProtocol#CommunicationProtocol(InputStream, OutputStream) */
	public CommunicationProtocolFP(InputStream inputStream, OutputStream outputStream) {
		super(inputStream, outputStream);
	}

	protected byte getSEQ() {
		// past 0x7F the byte wraps to a negative value; restart at 0x20
		if (++seq < 0x20) {
			seq = 0x20;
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
	protected byte[] send(int cmd, byte[] data) throws IOException {
		// The length byte grows with the payload: an empty payload gives 0x24, and 3 data bytes
		// give 0x27.
		final int len = 0x24 + data.length;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(len);
		baos.write((getSEQ()));
		// Only the low 8 bits of cmd are framed, so a command code above 0xFF would be truncated.
		baos.write(cmd & 0xFF);
		baos.write(data);
		byte[] buffer = baos.toByteArray();
		byte[] received;
		// The frame is sent at most three times; a null reply counts as no answer, and the loop
		// stops at the first non-null reply.
		int retryCount = 3;
		do {
			send(buffer);
			received = receive();
		} while (0 != --retryCount && null == received);
		if (null == received) {
			throw new IOException("Фискалното устройство не отговаря.");
		}
		// The first four reply bytes are dropped, and the payload runs up to the first SEPARATOR.
		// If SEPARATOR sits at index 9, five bytes (indexes 4 to 8) are returned.
		byte[] ret = new byte[indexOf(received, SEPARATOR) - 4];
		System.arraycopy(received, 4, ret, 0, ret.length);
		return ret;
	}

	@Override
	public byte[] getCurrentStatus() throws IOException {
		// 74 is decimal here, the same value as 0x4A, and the payload is the single letter W.
		return send(74, "W".getBytes());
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

	@Override
	public String printTest() throws IOException {
		byte[] buffer = send(0x47, new byte[0]);
		return new String(buffer, CP_1251);
	}

	@Override
	public String service(BigDecimal amount) throws IOException {
		byte[] buffer;
		// A null amount sends the command with an empty payload; otherwise the amount goes out
		// with two decimals.
		if (null != (amount)) {
			buffer = PRICE_FORMAT.format(amount).getBytes(CP_1251);
		} else {
			buffer = new byte[0];
		}
		buffer = send(0x46, buffer);
		return new String(buffer, CP_1251);
	}

	public String openDocument(int operNum, String oper_password, int till_number, int documentNumber, int reasonCode, BigInteger invoiceNumber)
			throws IOException {
		int docType;
		// Only reason codes 0, 1 and 2 are accepted, mapped to the letters E, R and T; any other
		// value throws before anything is sent.
		switch (reasonCode) {
		case 0:
			docType = 'E';
			break;
		case 1:
			docType = 'R';
			break;
		case 2:
			docType = 'T';
			break;
		default:
			throw new IllegalArgumentException();
		}
		StringBuilder data = new StringBuilder();
		data.append(operNum).append(',');
		data.append(oper_password).append(',');
		data.append(till_number).append(',');
		// The absolute value is used, so a negative invoice number is sent without its sign.
		if (null != invoiceNumber) {
			data.append('I').append(invoiceNumber.abs()).append(',');
		}
		// Example: operator 1, password "0000", till 2, document 5, reason 0 and no invoice give
		// "1,0000,2,E5"; invoice 123 gives "1,0000,2,I123,E5".
		data.append((char) docType).append(documentNumber);
		byte[] buffer = send(0x2E, data.toString().getBytes(CP_1251));
		return new String(buffer, CP_1251);
	}

	@Override
	public String openDocument(int operNum, String oper_password, int till_number, int documentNumber, int reasonCode, LocalDateTime datetime,
			String fmin, String unp, BigInteger invoiceNumber) throws IOException {
		int docType;
		switch (reasonCode) {
		case 0:
			docType = 'E';
			break;
		case 1:
			docType = 'R';
			break;
		case 2:
			docType = 'T';
			break;
		default:
			throw new IllegalArgumentException();
		}
		StringBuilder data = new StringBuilder();
		data.append(operNum).append(',');
		data.append(oper_password).append(',');
		data.append(till_number).append(',');
		if (null != invoiceNumber) {
			data.append('I').append(invoiceNumber.abs()).append(',');
		}
		data.append((char) docType).append(documentNumber);
		// The extended form adds unp, the timestamp and fmin after the document field, for example
		// "1,0000,2,E5,<unp>,<12 digits>,<fmin>".
		data.append(',');
		data.append(unp).append(',');
		data.append(datetime.format(DATE_TIME_FORMATTER)).append(',');
		data.append(fmin);
		byte[] buffer = send(0x2E, data.toString().getBytes(CP_1251));
		return new String(buffer, CP_1251);
	}

	@Override
	public String sale(String article_name, BigDecimal qty, BigDecimal price, int tax_group) throws IOException {
		int taxGroup = 0;
		// Groups 1 to 8 map to the Cyrillic letters А to З, which CP-1251 encodes as single bytes;
		// any other group throws.
		switch (tax_group) {
		case 1:
			taxGroup = 'А';
			break;
		case 2:
			taxGroup = 'Б';
			break;
		case 3:
			taxGroup = 'В';
			break;
		case 4:
			taxGroup = 'Г';
			break;
		case 5:
			taxGroup = 'Д';
			break;
		case 6:
			taxGroup = 'Е';
			break;
		case 7:
			taxGroup = 'Ж';
			break;
		case 8:
			taxGroup = 'З';
			break;
		default:
			throw new IllegalArgumentException();
		}
		StringBuilder data = new StringBuilder();
		data.append(article_name).append('\t');
		// Name and the rest are separated by a tab, and price comes before quantity: group 2,
		// price 12.5, quantity 2 give "<name>\tБ12.50*2.000".
		data.append((char) taxGroup).append(PRICE_FORMAT.format(price)).append('*').append(QTY_FORMAT.format(qty));
		byte[] buffer = send(0x31, data.toString().getBytes(CP_1251));
		return new String(buffer, CP_1251);
	}

	@Override
	public String print(String text) throws IOException {
		byte[] buffer = send(0x36, text.getBytes(CP_1251));
		return new String(buffer, CP_1251);
	}

	@Override
	public String payment(BigDecimal amount) throws IOException {
		// without an amount (or with zero) the device settles the whole remaining total in cash
		String payment = amount != null && amount.signum() != 0 ? "\tP" + PRICE_FORMAT.format(amount) : "";
		byte[] data = send(0x35, payment.getBytes(CP_1251));
		return new String(data, CP_1251);
	}

	@Override
	public String closeDocument() throws IOException {
		byte[] lastStatus = getLastStatus();
		byte[] buffer = null;
		// The status bits come from getLastStatus, not from a new command sent here. Bit 0x08 is
		// tested first, so when both bits are set command 0x38 is chosen; if neither is set, the
		// method fails without contacting the device.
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
		int typeMark;
		switch (clientType) {
		case 0:
			typeMark = ' ';
			break;
		case 1:
			typeMark = '#';
			break;
		case 2:
			typeMark = '*';
			break;
		case 3:
			typeMark = '^';
			break;
		default:
			throw new IllegalArgumentException();
		}
		StringBuilder data = new StringBuilder();
		// Type 0 adds no mark, so the space mapped to it is never written. addressRows must hold
		// at least two elements, and the two rows are joined by a newline.
		if (clientType > 0) {
			data.append((char) typeMark);
		}
		data.append(eik).append('\t').append(sellerName).append('\t').append(receiverName).append('\t').append(buyerName).append('\t').append(vat)
				.append('\t').append(addressRows[0]).append('\n').append(addressRows[1]);
		byte[] buffer = send(0x39, data.toString().getBytes(CP_1251));
		return new String(buffer, CP_1251);

	}

	@Override
	public List<String> readTextDocument(int docNum, CheckStatus cs) throws IOException {
		List<String> text = new LinkedList<>();
		StringBuilder data = new StringBuilder();
		// The first request is "R,#A,<docNum>"; each following chunk is fetched with "N".
		data.append("R,#A").append(',').append(docNum);
		byte[] buffer = send(0x77, data.toString().getBytes(CP_1251));
		cs.check(getLastStatus());
		text.add(new String(buffer, CP_1251));
		data.setLength(0);
		data.append("N");
		String tmp;
		// cs.check runs after every reply. The final "F" reply is added to the list as well, so
		// the last element is always "F".
		do {
			buffer = send(0x77, data.toString().getBytes(CP_1251));
			cs.check(getLastStatus());
			tmp = new String(buffer, CP_1251);
			text.add(tmp);
		} while (!"F".equals(tmp));
		return text;
	}

	@Override
	public List<String> readDocument(int docNum, CheckStatus cs) throws IOException {
		List<String> text = new LinkedList<>();
		StringBuilder data = new StringBuilder();
		// Same chunked read as readTextDocument, but it opens with "W,<docNum>" and continues with
		// "w".
		data.append('W').append(',').append(docNum);
		byte[] buffer = send(0x77, data.toString().getBytes(CP_1251));
		cs.check(getLastStatus());
		text.add(new String(buffer, CP_1251));
		data.setLength(0);
		data.append("w");
		String tmp;
		do {
			buffer = send(0x77, data.toString().getBytes(CP_1251));
			cs.check(getLastStatus());
			tmp = new String(buffer, CP_1251);
			text.add(tmp);
		} while (!"F".equals(tmp));
		return text;
	}

	@Override
	public String printDocument(int docNum) throws IOException {
		StringBuilder data = new StringBuilder();
		// Sends "P,#A,<docNum>" in a single exchange, with no status check.
		data.append("P,#A").append(',').append(docNum);
		byte[] buffer = send(0x77, data.toString().getBytes(CP_1251));
		return new String(buffer, CP_1251);
	}

	@Override
	public String getDailyReportInfo() throws IOException {
		byte[] buffer = send(0x41, new byte[] { 0x30 });
		return new String(buffer, CP_1251);
	}

	@Override
	public String dailyReport(boolean closeFiscalDay, boolean reportByItems, boolean reportByDepartments) throws IOException {
		int cmd = 0x45;
		// Both flags select 0x76, departments alone 0x75, items alone 0x6C, and neither keeps
		// 0x45.
		if (reportByItems && reportByDepartments) {
			cmd = 0x76;
		} else if (reportByDepartments) {
			cmd = 0x75;
		} else if (reportByItems) {
			cmd = 0x6C;
		}
		// The single payload byte is 0x30 when closeFiscalDay is set and 0x32 otherwise.
		byte[] buffer = send(cmd, closeFiscalDay ? new byte[] { 0x30 } : new byte[] { 0x32 });
		return new String(buffer, CP_1251);
	}

	@Override
	public String reportByDate(LocalDate startDate, LocalDate endDate, boolean detailed) throws IOException {
		DateTimeFormatter fmt = DateTimeFormatter.ofPattern("ddMMyy");
		StringBuilder data = new StringBuilder();
		data.append(startDate.format(fmt)).append(',').append(endDate.format(fmt));
		// Dates use ddMMyy without time, and the detailed flag picks the command rather than a
		// payload field.
		byte[] buffer = send(detailed ? 0x5E : 0x4F, data.toString().getBytes(CP_1251));
		return new String(buffer, CP_1251);
	}

	@Override
	public String reportByBlock(Integer FM_RecordNumFrom, Integer FM_RecordNumTo, boolean detailed) throws IOException {
		StringBuilder data = new StringBuilder();
		// Record numbers are zero-padded to four digits, so 7 becomes "0007".
		data.append(String.format("%04d", FM_RecordNumFrom)).append(',');
		data.append(String.format("%04d", FM_RecordNumTo));
		byte[] buffer = send(detailed ? 0x49 : 0x5F, data.toString().getBytes(CP_1251));
		return new String(buffer, CP_1251);
	}

}
