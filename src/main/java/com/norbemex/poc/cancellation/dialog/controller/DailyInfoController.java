/*
 * Shows a date, a cash amount and a total amount in three labels whose text is bound to this
 * controller's properties, so the setters update the view directly. Both amounts use two decimals
 * with a point separator. The cash amount is shown without its sign, and the negative pseudo-class
 * carries its negativity for styling. The total keeps its sign: a cash of -3 shows 3.00 with
 * :negative set, while a total of -3 shows -3.00.
 */
package com.norbemex.poc.cancellation.dialog.controller;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Label;

public class DailyInfoController {
  private static final PseudoClass NEGATIVE = PseudoClass.getPseudoClass("negative");
  private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
  /**
   * Shared by both amount labels. The static block below fixes its decimal separator to a point
   * regardless of locale.
   */
  private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.00");

  static {
    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
    symbols.setDecimalSeparator('.');
    DECIMAL_FORMAT.setDecimalFormatSymbols(symbols);
  }

  @FXML private Label cashAmountLabel;

  @FXML private Label totalAmountLabel;

  @FXML private Label dateLabel;

  private ObjectProperty<LocalDateTime> date = new SimpleObjectProperty<LocalDateTime>();

  private ObjectProperty<BigDecimal> cashAmount = new SimpleObjectProperty<BigDecimal>();

  private ObjectProperty<BigDecimal> totalAmount = new SimpleObjectProperty<BigDecimal>();

  @FXML
  private void initialize() {
    // Only the cash label gets the pseudo-class. A null value clears it.
    cashAmount.addListener((o, ov, nv) ->
        cashAmountLabel.pseudoClassStateChanged(NEGATIVE, nv != null && BigDecimal.ZERO.compareTo(nv) > 0)
    );
    // Shows day-month-year with seconds, or empty text while no date is set.
    dateLabel.textProperty().bind(
        Bindings.createStringBinding(
            () -> getDate() != null
                ? getDate().format(DATE_TIME_FORMATTER)
                : "",
            dateProperty()
        )
    );
    cashAmountLabel.textProperty().bind(
        Bindings.createStringBinding(
            () -> getCashAmount() != null
                ? DECIMAL_FORMAT.format(getCashAmount().abs())
                : "",
            cashAmountProperty()
        )
    );
    // There is no abs() and no pseudo-class listener here, so a negative total keeps its minus
    // sign.
    totalAmountLabel.textProperty().bind(
        Bindings.createStringBinding(
            () -> getTotalAmount() != null
                ? DECIMAL_FORMAT.format(getTotalAmount())
                : "",
            totalAmountProperty()
        )
    );
  }

  public LocalDateTime getDate() {
    return date.get();
  }

  public ObjectProperty<LocalDateTime> dateProperty() {
    return date;
  }

  public void setDate(LocalDateTime date) {
    this.date.set(date);
  }

  public BigDecimal getCashAmount() {
    return cashAmount.get();
  }

  public ObjectProperty<BigDecimal> cashAmountProperty() {
    return cashAmount;
  }

  public void setCashAmount(BigDecimal cashAmount) {
    this.cashAmount.set(cashAmount);
  }

  public BigDecimal getTotalAmount() {
    return totalAmount.get();
  }

  public ObjectProperty<BigDecimal> totalAmountProperty() {
    return totalAmount;
  }

  public void setTotalAmount(BigDecimal totalAmount) {
    this.totalAmount.set(totalAmount);
  }
}
