/*
 * Adapts a fiscal device's command protocol to the Device interface. Each public method sends one
 * or more commands through the CommunicationProtocol, then validates the 8-byte status kept from
 * that exchange with checkStatus(byte[]) before it reads the tab-separated text reply. Error codes
 * in replies become IOExceptions through parse or the ERROR pattern. Device identity (fdin, fmin,
 * model) is read on first request and cached in fields. readDocument rebuilds a stored receipt
 * from a CSV journal and a printed-text journal, and selling follows the order openDocument, then
 * sale calls, then closeDocument.
 */
package com.norbemex.poc.cancellation.device;

import com.norbemex.poc.cancellation.device.communication.CommunicationProtocol;
import com.norbemex.poc.cancellation.device.communication.CommunicationProtocolX;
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
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class DatecsXDevice implements Device {

  /**
   * Matches a whole reply that is only a negative code followed by a tab, e.g. "-111\t"; a reply
   * with more fields after the code does not match, so the callers reject only such bare error
   * replies.
   */
  private static final Pattern ERROR = Pattern.compile("(?<errorCode>-\\d+)\t");
  /**
   * Comma-separated diagnostic reply: model, version, two ignored fields, then fdin (two capital
   * letters and six digits) and fmin (eight digits) closing the string; the greedy model group
   * absorbs extra commas as long as the last five fields still fit.
   */
  private static final Pattern DEVICE_INFO_PATTERN = Pattern.compile("(?<model>.+),(?<version>.*),.*,.*,(?<fdin>[A-Z]{2}\\d{6}),(?<fmin>\\d{8})");

  /**
   * Generic reply: an error code with an optional minus sign, a tab, then the rest as the body;
   * since . does not match line breaks, a multi-line reply fails to match.
   */
  private static final Pattern COMMAND_RESPONSE_PATTERN = Pattern.compile("(?<errorCode>-?\\d+)\t(?<response>.*)");
  /**
   * Three signed two-decimal amounts, each followed by a tab; only the first is captured, e.g.
   * "12.50\t0.00\t0.00\t" yields 12.50.
   */
  private static final Pattern CASH_AMOUNT_PATTERN = Pattern.compile("(?<amount>-?\\d+\\.\\d{2})\t-?\\d+\\.\\d{2}\t-?\\d+\\.\\d{2}\t");
  /**
   * Last-document status: type digit, number, item count, amount and paid amount, each
   * tab-terminated; isOpenDocument reads only items and amount.
   */
  private static final Pattern LAST_DOCUMENT_STATUS_PATTERN = Pattern.compile("(?<type>\\d)\t(?<number>\\d+)\\t(?<items>\\d+)\t(?<amount>\\d+\\.\\d{2})\t(?<payed>\\d+\\.\\d{2})\t");
  /**
   * Journal header row: code, two numbers, a dd-MM-yy HH:mm:ss time with an optional " DST"
   * suffix, then two more numbers; only the time group is used.
   */
  private static final Pattern DOCUMENT_HEADER_PATTERN = Pattern.compile("(?<errorCode>-?\\d+)\t(\\d+)\t(\\d+)\t(?<time>\\d{2}\\-\\d{2}\\-\\d{2} \\d{2}\\:\\d{2}\\:\\d{2})( DST)?\t(\\d+)\t(\\d+)\t");
  private static final Pattern DOCUMENT_TEXT_ROW = Pattern.compile("(?<errorCode>-?\\d+)\t(?<text>.*)\t");
  /**
   * Error code plus fourteen tab-terminated columns; rows with fewer tabs do not match and
   * readDocument skips them.
   */
  private static final Pattern DOCUMENT_CSV_ROW = Pattern.compile("(?<errorCode>-?\\d+)\t(?<c1>.*)\t(?<c2>.*)\t(?<c3>.*)\t(?<c4>.*)\t(?<c5>.*)\t(?<c6>.*)\t(?<c7>.*)\t(?<c8>.*)\t(?<c9>.*)\t(?<c10>.*)\t(?<c11>.*)\t(?<c12>.*)\t(?<c13>.*)\t(?<c14>.*)\t");
  /**
   * Two-digit year, matching the time fields in the device replies.
   */
  private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("dd-MM-yy HH:mm:ss");

  private final CommunicationProtocol protocol;

  /**
   * Cached identity; stays null until readDeviceInfo gets a matching diagnostic reply.
   */
  private String fdin, fmin, modelId;

  public DatecsXDevice(InputStream in, OutputStream out) {
    this.protocol = new CommunicationProtocolX(in, out);
  }

  /**
   * Throws if the status is not exactly 8 bytes, then turns set error bits into IOExceptions in a
   * fixed order, so when several are set the first tested one decides the message. The byte 0–2
   * bits are examined only when bit 5 of byte 0 is set, and the byte 4 bits only when bit 5 of
   * byte 4 is set. Example: byte 0 = 0x21 (bits 5 and 0) raises "Syntax error".
   */
  private void checkStatus(byte[] status) throws IOException {
    if (status.length != 8) {
      throw new IOException("Статусът на фискалното устройство не е валиден.");
    }

    if (check(status[0], 5)) {
      if (check(status[0], 6)) {
        throw new IOException("Cover is open");
      }
      if (check(status[0], 1)) {
        throw new IOException("Command code is invalid");
      }
      if (check(status[0], 0)) {
        throw new IOException("Syntax error");
      }
      if (check(status[1], 1)) {
        throw new IOException("Command is not permitted");
      }
      if (check(status[1], 0)) {
        throw new IOException("Overflow during command execution");
      }
      if (check(status[2], 0)) {
        throw new IOException("End of paper");
      }
    }

    if (check(status[4], 5)) {
      if (check(status[4], 4)) {
        throw new IOException("Fiscal memory is full");
      }
      if (check(status[4], 0)) {
        throw new IOException("Error when trying to access data stored in the FM");
      }
    }
  }

  /**
   * A code of 0 hands the body to parseFunction; any other code throws an IOException that carries
   * it. A reply that does not fit COMMAND_RESPONSE_PATTERN returns null rather than throwing, so
   * callers may return null too.
   */
  private <R> R parse(String response, Function<String, R> parseFunction) throws IOException {
    Matcher matcher = COMMAND_RESPONSE_PATTERN.matcher(response);
    if (matcher.matches()) {
      Integer errorCode = Integer.valueOf(matcher.group("errorCode"));
      String commandResponse = matcher.group("response");
      if (errorCode == 0) {
        return parseFunction.apply(commandResponse);
      }
      throw new IOException("ErrorCode: " + errorCode);
    }
    return null;
  }

  @Override
  public byte[] getLastStatus() {
    return protocol.getLastStatus();
  }

  /**
   * One diagnostic reply fills all three identity fields together. The status is checked before
   * matching, so a device error surfaces as an IOException and the cache stays untouched.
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

  @Override
  public String getFdin() throws IOException {
    // Loading also fills fmin and modelId, so later getters skip the device round trip.
    if (this.fdin == null) {
      readDeviceInfo();
    }

    return this.fdin;
  }

  @Override
  public String getFmin() throws IOException {
    if (this.fmin == null) {
      readDeviceInfo();
    }

    return this.fmin;
  }

  @Override
  public String getModelId() throws IOException {
    if (this.modelId == null) {
      readDeviceInfo();
    }

    return this.modelId;
  }

  @Override
  public void checkStatus() throws IOException {
    // The status query runs only so that getLastStatus holds the device's current state before it
    // is validated.
    this.protocol.getCurrentStatus();
    checkStatus(this.protocol.getLastStatus());
  }

  @Override
  public LocalDateTime getDateTime() throws IOException {
    String response = this.protocol.getDateTime();
    checkStatus(this.protocol.getLastStatus());
    // trim lets the text fit the strict formatter; a malformed time raises DateTimeParseException,
    // which is unchecked, not IOException.
    return parse(response, commandResponse -> LocalDateTime.parse(commandResponse.trim(), DATE_TIME_FORMATTER));
  }

  @Override
  public BigDecimal getCashAmount() throws IOException {
    // Sends service with zero, the same command that cashAmountIn and cashAmountOut send with a
    // sum, and reads the first amount of the reply as the cash total.
    String response = protocol.service(BigDecimal.ZERO);
    checkStatus(protocol.getLastStatus());
    return parse(response, commandResponse -> {
      Matcher matcher = CASH_AMOUNT_PATTERN.matcher(commandResponse);
      if (matcher.matches()) {
        return new BigDecimal(matcher.group("amount"));
      }
      return null;
    });

  }

  @Override
  public BigDecimal cashAmountIn(BigDecimal amount) throws IOException {
    // abs ignores the caller's sign, e.g. -20.00 is sent as 20.00.
    String response = protocol.service(amount.abs());
    checkStatus(protocol.getLastStatus());
    return parse(response, commandResponse -> {
      Matcher matcher = CASH_AMOUNT_PATTERN.matcher(commandResponse);
      if (matcher.matches()) {
        return new BigDecimal(matcher.group("amount"));
      }
      return null;
    });
  }

  @Override
  public BigDecimal cashAmountOut(BigDecimal amount) throws IOException {
    // The sign is forced negative, so 20.00 and -20.00 are both sent as -20.00; zero stays zero.
    String response = protocol.service(amount.abs().negate());
    checkStatus(protocol.getLastStatus());
    return parse(response, commandResponse -> {
      Matcher matcher = CASH_AMOUNT_PATTERN.matcher(commandResponse);
      if (matcher.matches()) {
        return new BigDecimal(matcher.group("amount"));
      }
      return null;
    });
  }

  @Override
  public Status isOpenDocument() throws IOException {
    // Reads the status left by the previous command instead of querying the device, so the answer
    // reflects whatever ran last.
    byte[] status = protocol.getLastStatus();

    checkStatus(status);
    // Bit 3 of byte 2 gives FISCAL with the item count and amount taken from the last-document
    // status; otherwise bit 5 gives NOT_FISCAL; with neither bit set the result is NONE. Bit 3 is
    // tested first, so a status with both bits set reports FISCAL.
    if (check(status[2], 3)) {
      String response = protocol.getLastDocumentStatus();
      checkStatus(protocol.getLastStatus());
      return parse(response, commandResponse -> {
        Matcher matcher = LAST_DOCUMENT_STATUS_PATTERN.matcher(commandResponse);
        if (matcher.matches()) {
          BigInteger items = new BigInteger(matcher.group("items"));
          BigDecimal amount = new BigDecimal(matcher.group("amount"));
          return new Status(Status.State.FISCAL, items, amount);
        }
        return null;
      });
    } else if (check(status[2], 5)) {
      return Status.NOT_FISCAL;
    }

    return Status.NONE;
  }

  @Override
  public Status cancelDocument() throws IOException {
    byte[] status = protocol.getLastStatus();

    // A fiscal receipt is cancelled, a non-fiscal one is closed; with neither bit set no command
    // is sent and the old status is validated.
    if (check(status[2], 3)) {
      protocol.cancelDocument();
    } else if (check(status[2], 5)) {
      protocol.closeDocument();
    }

    checkStatus(protocol.getLastStatus());

    return isOpenDocument();
  }

  /**
   * Two device reads build the document. The CSV journal supplies date, UNP, total, invoice id,
   * client EIK and articles. The text journal supplies fmin, the printed lines and tax letters,
   * which are paired with articles by position: the i-th tax letter goes to the i-th article row.
   */
  @Override
  public Document readDocument(Integer documentNumber) throws IOException {
    Document document = new Document(documentNumber);
    document.setFdin(getFdin());

    List<String> csv = protocol.readDocument(documentNumber, this::checkStatus);

    // The first row is the header; remove(0) needs a mutable list with at least one row.
    String header = csv.remove(0);
    System.out.println(header);
    Matcher headerMatcher = DOCUMENT_HEADER_PATTERN.matcher(header);
    if (headerMatcher.matches()) {
      document.setDateTime(LocalDateTime.parse(headerMatcher.group("time"), DATE_TIME_FORMATTER));

      Invoice invoice = new Invoice();

      // Every matching row may set document-level fields, and later non-blank values overwrite
      // earlier ones. Only rows with c5–c8 all non-blank become articles: c5 is the name, c6 the
      // price, c7 the quantity; c8 is checked but never read.
      List<Article> articles = csv.stream()
          .peek(System.out::println)
          .map(DOCUMENT_CSV_ROW::matcher)
          .filter(Matcher::matches)
          .peek(csvMatcher -> {
            if (!csvMatcher.group("c4").isBlank()) {
              document.setUNP(csvMatcher.group("c4"));
            }
            if (!csvMatcher.group("c9").isBlank()) {
              document.setTotal(new BigDecimal(csvMatcher.group("c9")));
              System.out.println("TOTAL: " + document.getTotal());
            }
            if (!csvMatcher.group("c10").isBlank()) {
              invoice.setId(new BigInteger(csvMatcher.group("c10")));
            }
            if (!csvMatcher.group("c11").isBlank()) {
              Client client = new Client();
              client.setEik(csvMatcher.group("c11"));
              invoice.setClient(client);
            }
          })
          .filter(csvMatcher -> !csvMatcher.group("c5").isBlank() && !csvMatcher.group("c6").isBlank()
              && !csvMatcher.group("c7").isBlank() && !csvMatcher.group("c8").isBlank())
          .map(csvMatcher -> {
            Article article = new Article();
            article.setName(csvMatcher.group("c5"));
            article.setQty(new BigDecimal(csvMatcher.group("c7")));
            article.setPrice(new BigDecimal(csvMatcher.group("c6")));
            return article;
          })
          .collect(Collectors.toList());

      // Matches the printed line that shows the fdin followed by eight digits, which are taken as
      // fmin.
      Pattern fminPattern = Pattern.compile(String.format(" *(%s) +(?<fmin>\\d{8}) *", document.getFdin()));
      // A tax letter is either the last character of a line after a space, or the letter after a
      // leading "Сума*"; the eight letters А–З map to Tax.A–H below.
      Pattern taxPattern = Pattern.compile("(.* (?<tax1>[АБВГДЕЖЗ]{1})$)|(^Сума\\*(?<tax2>[АБВГДЕЖЗ]{1}) .*)");

      List<String> text = protocol.readTextDocument(documentNumber, this::checkStatus);

      String textHeader = text.remove(0);
      System.out.println(textHeader);

      if (document.getDateTime() == null) {
        Matcher textHeaderMatcher = DOCUMENT_HEADER_PATTERN.matcher(textHeader);
        if (textHeaderMatcher.matches()) {
          document.setDateTime(LocalDateTime.parse(textHeaderMatcher.group("time"), DATE_TIME_FORMATTER));
        }
      }

      // Filled as a side effect of the stream below, in the order the text rows appear.
      List<String> taxLetters = new LinkedList<>();
      List<String> documentText = text.stream()
          .peek(System.out::println)
          .map(DOCUMENT_TEXT_ROW::matcher)
          .filter(Matcher::matches)
          .map(m -> m.group("text"))
          .peek(row -> {
            Matcher m = fminPattern.matcher(row);
            if (m.matches()) {
              document.setFmin(m.group("fmin"));
            }

            m = taxPattern.matcher(row);
            if (m.matches()) {
              if (m.group("tax1") != null) {
                taxLetters.add(m.group("tax1"));
              } else {
                taxLetters.add(m.group("tax2"));
              }
            }
          })
          .collect(Collectors.toList());

      // An unrecognized letter leaves the article's tax null.
      for (int i = 0; i < articles.size(); i++) {
        String tax = taxLetters.get(i);
        Article article = articles.get(i);

        Tax t;
        switch (tax) {
          case "А" -> t = Tax.A;
          case "Б" -> t = Tax.B;
          case "В" -> t = Tax.C;
          case "Г" -> t = Tax.D;
          case "Д" -> t = Tax.E;
          case "Е" -> t = Tax.F;
          case "Ж" -> t = Tax.G;
          case "З" -> t = Tax.H;
          default -> t = null;
        }
        article.setTax(t);
      }

      document.setText(documentText);
      document.setArticles(articles);

      // An invoice is attached only when both an id and a client EIK appeared in the CSV.
      if (invoice.getId() != null && invoice.getClient() != null) {
        document.setInvoice(invoice);
      }

      return document;
    }

    // Reached when the CSV header does not match; the number is zero-padded to seven digits, e.g.
    // 42 becomes 0000042.
    throw new IOException(String.format("Документ %07d не е намерен в контролната лента на фискално устройство %s", documentNumber, getFdin()));
  }

  @Override
  public void printDocument(Integer documentNumber) throws IOException {
    protocol.printDocument(documentNumber);
    checkStatus(protocol.getLastStatus());
  }

  @Override
  public void printTest() throws IOException {
    protocol.printTest();
    checkStatus(protocol.getLastStatus());
  }

  @Override
  public String openDocument(int operator, String password, Document document) throws IOException {
    // The switch has no default, so adding a reason constant stops compilation here until it is
    // mapped.
    final int reasonCode = switch (document.getReason()) {
      case REASON_01 -> 1;
      case REASON_02 -> 0;
      case REASON_03 -> 2;
    };
    BigInteger invoiceId = null;
    if (document.getInvoice() != null) {
      invoiceId = document.getInvoice().getId();
    }

    // invoiceId stays null when the document has no invoice.
    String response = protocol.openDocument(
        operator,
        password,
        1,
        document.getId(),
        reasonCode,
        document.getDateTime(),
        document.getFmin(),
        document.getUNP(),
        invoiceId);
    checkStatus(protocol.getLastStatus());
    // A bare error reply can come back without any status error bit, so the reply is checked as
    // well as the status.
    Matcher matcher = ERROR.matcher(response);
    if (matcher.matches()) {
      throw new IOException("ErrorCode: " + matcher.group("errorCode"));
    }

    return response;
  }

  @Override
  public String sale(Article article) throws IOException {
    // Relies on the status from the previous command, normally openDocument or an earlier sale, to
    // confirm that a fiscal receipt is open.
    if (!check(protocol.getLastStatus()[2], 3)) {
      throw new IOException("Няма отворен фоскален бон!");
    }

    // Each comment is printed as its own line before the sale line.
    for (String comment : article.getComments()) {
      this.protocol.print(comment);
    }

    String name = article.getName();
    BigDecimal qty = article.getQty().abs();
    // A negative quantity becomes a positive quantity with a negative price, e.g. qty -2 and price
    // 3.50 send 2 and -3.50; for a non-negative quantity the price is sent unchanged, sign
    // included.
    BigDecimal price = article.getQty().signum() == -1 ? article.getPrice().abs().negate() : article.getPrice();

    // Switching on a null tax throws NullPointerException after the comments are printed but
    // before the sale is sent.
    final int tax = switch (article.getTax()) {
      case A -> 1;
      case B -> 2;
      case C -> 3;
      case D -> 4;
      case E -> 5;
      case F -> 6;
      case G -> 7;
      case H -> 8;
    };

    String response = protocol.sale(name, qty, price, tax);
    checkStatus(protocol.getLastStatus());
    Matcher matcher = ERROR.matcher(response);
    if (matcher.matches()) {
      throw new IOException("ErrorCode: " + matcher.group("errorCode"));
    }

    return response;
  }

  @Override
  public String closeDocument(List<String> comments, Client client) throws IOException {
    if (!check(protocol.getLastStatus()[2], 3)) {
      throw new IOException("Няма отворен фоскален бон!");
    }

    for (String comment : comments) {
      protocol.print(comment);
    }

    // The steps run in a fixed order: comments, payment, optional client data, close. Each step's
    // reply and status are checked, so a failure stops before the receipt is closed.
    final String paymentResponse = protocol.payment(BigDecimal.ZERO);
    checkStatus(protocol.getLastStatus());
    Matcher matcher = ERROR.matcher(paymentResponse);
    if (matcher.matches()) {
      throw new IOException("ErrorCode: " + matcher.group("errorCode"));
    }

    if (client != null) {
      // Exhaustive mapping of the client type to the numeric code sent with the invoice data.
      final int type = switch (client.getType()) {
        case BULSTAT -> 0;
        case EGN -> 1;
        case PERSONAL_ID -> 2;
        case SERVICE_NUMBER -> 3;
      };

      final String invoiceResponse = this.protocol.printInvoiceData(type, client.getEik(), client.getVat(), client.getSellerName(), client.getReceiverName(), client.getBuyerName(), client.getAddressRows());
      checkStatus(protocol.getLastStatus());
      matcher = ERROR.matcher(invoiceResponse);
      if (matcher.matches()) {
        throw new IOException("ErrorCode: " + matcher.group("errorCode"));
      }
    }

    final String closeDocumentResponse = this.protocol.closeDocument();
    checkStatus(protocol.getLastStatus());
    matcher = ERROR.matcher(closeDocumentResponse);
    if (matcher.matches()) {
      throw new IOException("ErrorCode: " + matcher.group("errorCode"));
    }

    return closeDocumentResponse;
  }

  @Override
  public BigDecimal getDailyReportInfo() throws IOException {
    String response = protocol.getDailyReportInfo();

    checkStatus(protocol.getLastStatus());

    BigDecimal report = BigDecimal.ZERO;
    // Expects code 0, one integer, then exactly eight two-decimal amounts and sums all eight, e.g.
    // 10.00 and 5.50 with six zeros give 15.50. A reply that does not match, including any nonzero
    // code, returns zero instead of throwing.
    final Matcher matcher = Pattern.compile("0\t\\d+\t(\\d+\\.\\d{2})\t(\\d+\\.\\d{2})\t(\\d+\\.\\d{2})\t(\\d+\\.\\d{2})\t(\\d+\\.\\d{2})\t(\\d+\\.\\d{2})\t(\\d+\\.\\d{2})\t(\\d+\\.\\d{2})\t").matcher(response);
    if (matcher.matches()) {
      for (int i = 1; i <= matcher.groupCount(); i++) {
        report = report.add(new BigDecimal(matcher.group(i)).setScale(2));
      }
    }

    return report;
  }

  @Override
  public String dailyReport(boolean closeFiscalDay, boolean reportByItems, boolean reportByDepartments) throws IOException {
    // The reply is returned unparsed, and only the status is validated.
    String response = protocol.dailyReport(closeFiscalDay, reportByItems, reportByDepartments);

    checkStatus(protocol.getLastStatus());

    return response;
  }

  @Override
  public String reportByDate(LocalDate from, LocalDate to, boolean fullReport) throws IOException {
    String response = protocol.reportByDate(from, to, fullReport);
    checkStatus(protocol.getLastStatus());
    return response;
  }

  @Override
  public String reportByBlock(Integer from, Integer to, boolean fullReport) throws IOException {
    String response = protocol.reportByBlock(from, to, fullReport);
    checkStatus(protocol.getLastStatus());
    return response;
  }
}
