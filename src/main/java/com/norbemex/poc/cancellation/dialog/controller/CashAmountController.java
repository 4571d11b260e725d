/*
 * Shows a date and a money amount in two labels whose text is bound to this controller's
 * properties, so setDate and setAmount update the view directly. The amount label shows the
 * absolute value with two decimals. The negative pseudo-class marks a value below zero for
 * styling, so -12.5 shows as 12.50 with :negative set.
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

public class CashAmountController {
  private static final PseudoClass NEGATIVE = PseudoClass.getPseudoClass("negative");
  private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
  /**
   * The static block below replaces its symbols so the decimal separator is a point whatever the
   * default locale uses.
   */
  private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.00");

  static {
    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
    symbols.setDecimalSeparator('.');
    DECIMAL_FORMAT.setDecimalFormatSymbols(symbols);
  }

  @FXML private Label dateLabel;

  @FXML private Label amountLabel;

  private ObjectProperty<LocalDateTime> date = new SimpleObjectProperty<LocalDateTime>();

  private ObjectProperty<BigDecimal> amount = new SimpleObjectProperty<BigDecimal>();

  @FXML
  private void initialize() {
    // Reacts to changes only. A null amount clears the pseudo-class.
    amount.addListener((o, ov, nv) ->
        amountLabel.pseudoClassStateChanged(NEGATIVE, nv != null && BigDecimal.ZERO.compareTo(nv) > 0)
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
    amountLabel.textProperty().bind(
        Bindings.createStringBinding(
            () -> getAmount() != null
                ? DECIMAL_FORMAT.format(getAmount().abs())
                : "",
            amountProperty()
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

  public BigDecimal getAmount() {
    return amount.get();
  }

  public ObjectProperty<BigDecimal> amountProperty() {
    return amount;
  }

  public void setAmount(BigDecimal amount) {
    this.amount.set(amount);
  }
}
