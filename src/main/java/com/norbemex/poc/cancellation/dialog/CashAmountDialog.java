/*
 * Runs a modal dialog for posting a cash amount in or out through AmountService. The service runs
 * once when the dialog is shown, again on refresh, and on execute with the typed amount, which is
 * negated when the negative flag is set. Each result updates the header's date and cash amount,
 * which callers can bind to through amountProperty and dateProperty. The negative flag also
 * switches the title and the execute button text.
 */
package com.norbemex.poc.cancellation.dialog;

import com.norbemex.poc.cancellation.dialog.controller.CashAmountController;
import com.norbemex.poc.cancellation.service.AmountService;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.stage.Modality;
import javafx.stage.Window;

public class CashAmountDialog extends Dialog<ButtonType> {
	@FXML
	private CashAmountController headerController;
	@FXML
	private TextField amountTextField;
	@FXML
	private ButtonType refreshButtonType;
	@FXML
	private ButtonType appropoveButtonType;
	
	/**
	 * Bound to the execute button text; it changes through setAppropove or the negative listener.
	 */
	private StringProperty appropove = new SimpleStringProperty("Служебно въвеждане");
	/**
	 * When true, the entered amount is checked against the header cash amount and sent negated.
	 */
	private BooleanProperty negative = new SimpleBooleanProperty();

	private AmountService service = new AmountService();
	
	public CashAmountDialog(Window owner) {
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(getClass().getResource("/com/norbemex/poc/cancellation/dialog/dialogpane_cash_amount.fxml"));
			loader.setController(this);
			
			DialogPane dialogPane = loader.load();
			
			dialogPane.getHeader().disableProperty().bind(service.runningProperty());
			dialogPane.getContent().disableProperty().bind(service.runningProperty());
			
			Node refreshButton = dialogPane.lookupButton(refreshButtonType);
			// The filter consumes the event, so refresh does not close the dialog.
			refreshButton.addEventFilter(ActionEvent.ANY, event -> onRefresh(event));
			refreshButton.disableProperty().bind(service.runningProperty());
			
			Button executeButton = (Button) dialogPane.lookupButton(appropoveButtonType);			
			// Execute is enabled only while the text contains a digit and the service is idle. An
			// empty field or a lone "." therefore cannot reach the BigDecimal parse in onExecute.
			executeButton.disableProperty().bind(Bindings.createBooleanBinding(() -> !amountTextField.textProperty().getValueSafe().matches(".*\\d.*"), amountTextField.textProperty()).or(service.runningProperty()));
			// Consuming the event keeps the dialog open for further postings.
			executeButton.addEventFilter(ActionEvent.ANY, event -> onExecute(event));
			executeButton.textProperty().bind(appropove);
			ButtonBar.setButtonUniformSize(executeButton, false);
			
			initOwner(owner);
			initModality(Modality.APPLICATION_MODAL);
			setTitle("Служебно въвеждане");
			setDialogPane(dialogPane);
			
			setOnShown(event -> service.start(BigDecimal.ZERO));
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	@FXML
	private void initialize() {
		service.setOnScheduled(event -> onScheduled(event));
		service.setOnSucceeded(event -> onSucceeded(event));
		service.setOnFailed(event -> onFailed(event));
		
		// The listener fires only on a change, so the initial false value relies on the title and
		// button text set up front matching it.
		negative.addListener((observable, oldValue, newValue) -> {
			this.setTitle(newValue ? "Служебно извеждане" : "Служебно въвеждане");
			appropove.setValue(newValue ? "Служебно извеждане" : "Служебно въвеждане");
		});
		
		// Commas become dots, and the whole resulting text must match up to 8 digits, an optional
		// dot and up to 2 digits; otherwise null rejects the edit. For example, "1,5" becomes
		// "1.5", "12345678.99" passes and "123456789" is refused.
		amountTextField.setTextFormatter(new TextFormatter<String>(change -> {
			change.setText(change.getText().replaceAll(",", "."));
			return change.getControlNewText().matches("\\d{0,8}\\.?\\d{0,2}") ? change : null;
		}));
	}
	
	public BigDecimal getAmount() {
		return headerController.getAmount();
	}
	
	/**
	 * Exposes the header controller's own property so an owner dialog can bind to it.
	 */
	public ObjectProperty<BigDecimal> amountProperty() {
		return headerController.amountProperty();
	}

	public void setAmount(BigDecimal amount) {
		headerController.setAmount(amount);
	}
	    
	public LocalDateTime getDate() {
		return headerController.getDate();
	}

	public ObjectProperty<LocalDateTime> dateProperty() {
		return headerController.dateProperty();
	}

	public void setDate(LocalDateTime date) {
		headerController.setDate(date);
	}
	
	public String getAppropove() {
		return appropove.get();
	}

	public StringProperty appropoveProperty() {
		return appropove;
	}

	public void setAppropove(String appropove) {
		this.appropove.set(appropove);
	}

	public boolean isNegative() {
		return negative.get();
	}
	
	public BooleanProperty negativeProperty() {
		return negative;
	}
	
	public void setNegative(boolean negative) {
		this.negative.set(negative);
	}

	@FXML
	private void onRefresh(ActionEvent event) {
		event.consume();
		service.start(BigDecimal.ZERO);
	}
	
	@FXML
	private void onExecute(ActionEvent event) {
		event.consume();
		
		// The button binding guarantees a digit, so forms the formatter allows, such as "5." or
		// ".5", parse.
		BigDecimal amount = new BigDecimal(amountTextField.textProperty().getValueSafe());
		// Withdrawals need a known cash amount of at least the entered value; for example, cash
		// 100 with an entry of 150 is rejected. Deposits skip both checks.
		if (negative.get() && headerController.getAmount() == null) {
			showErrorMessage("Приложението не може да получи информация за касовата наличност!");
		} else if (negative.get() && amount.compareTo(headerController.getAmount()) > 0) {
			showErrorMessage("Недостатъчна касова наличност!");
		} else {
			// A withdrawal of 25.00 is sent as -25.00.
			service.start(negative.get() ? amount.negate() : amount);
		}
	}
	
	private void onScheduled(WorkerStateEvent event) {
		
	}
	
	private void onSucceeded(WorkerStateEvent event) {
		// The field is cleared and refocused after the current event, ready for the next entry.
		Platform.runLater(() -> {
			amountTextField.clear();
			amountTextField.requestFocus();
		});
		
		// The result map's "date" and "amount" entries refresh the header, and through any
		// bindings the owner dialog too.
		Map<String, Object> value = service.getValue();
		headerController.setDate((LocalDateTime)value.get("date"));
		headerController.setAmount((BigDecimal)value.get("amount"));
	}
	
	private void onFailed(WorkerStateEvent event) {
		Platform.runLater(() -> {
			amountTextField.clear();
			amountTextField.requestFocus();
		});
		
		// The service may report no exception, in which case a generic message is shown instead.
		Throwable cause = service.getException();
		showErrorMessage(cause != null ? cause.getLocalizedMessage() : "Неизвестна грешка!!!");
	}
	
	private void showErrorMessage(String errorMessage) {
		Scene scene = getDialogPane().getScene();
		// With no scene yet the message goes to standard error; otherwise a non-blocking error
		// alert with one close button is shown.
		if (null == scene) {
			System.err.println(errorMessage);
		} else {
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.initOwner(scene.getWindow());
			alert.initModality(Modality.APPLICATION_MODAL);
			alert.setTitle("Грешка");
			alert.setHeaderText(null);
			alert.setContentText(errorMessage);
			alert.getButtonTypes().setAll(new ButtonType("Затвори", ButtonBar.ButtonData.CANCEL_CLOSE));
			alert.show();
		}
	}
}
