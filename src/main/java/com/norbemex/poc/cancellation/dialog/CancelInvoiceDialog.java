/*
 * A modal JavaFX dialog that reverses a fiscal document. It loads its pane from FXML with itself
 * as controller and drives three background services: one reads the device's cash amount and date,
 * one reads a note for the entered document, and one submits the reversal. Header, content and
 * buttons stay disabled while any service runs. One set of scheduled, succeeded and failed
 * handlers serves all three services and branches on the event source type. Approve checks the
 * device date and either a deadline or the cash on hand, builds a Document from the controls and
 * starts the cancel service; the dialog closes only when that service succeeds.
 */
package com.norbemex.poc.cancellation.dialog;

import com.norbemex.poc.cancellation.control.ArticlesPane;
import com.norbemex.poc.cancellation.dialog.controller.CashAmountController;
import com.norbemex.poc.cancellation.dialog.controller.InvoiceController;
import com.norbemex.poc.cancellation.dialog.controller.NoteController;
import com.norbemex.poc.cancellation.event.ReadEvent;
import com.norbemex.poc.cancellation.model.Article;
import com.norbemex.poc.cancellation.model.Document;
import com.norbemex.poc.cancellation.model.Reason;
import com.norbemex.poc.cancellation.service.AmountService;
import com.norbemex.poc.cancellation.service.CancelService;
import com.norbemex.poc.cancellation.service.ReadNoteService;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.stage.Modality;
import javafx.stage.Window;

public class CancelInvoiceDialog extends Dialog<ButtonType> {

	/**
	 * These fields are injected by FXMLLoader because the constructor sets this instance as
	 * controller, so their names must match fx:id values in the FXML.
	 */
	@FXML
	private CashAmountController headerController;

	@FXML
	private ArticlesPane articlesPane;

	@FXML
	private NoteController detailsController;

	@FXML
	private InvoiceController invoiceController;

	@FXML
	private ButtonType refreshButtonType;

	/**
	 * Serves both for looking up the approve button and as the result set when the cancel service
	 * succeeds.
	 */
	@FXML
	private ButtonType appropoveButtonType;

	private ObjectProperty<BigDecimal> total = new SimpleObjectProperty<>();

	private AmountService amountService = new AmountService();

	private ReadNoteService noteService = new ReadNoteService();

	private CancelService cancelService = new CancelService();

	/**
	 * Created on the first successful note read and reset to null on close request, so a later
	 * read opens a fresh window.
	 */
	private ShowNoteDialog noteDialog;

	public CancelInvoiceDialog(Window window) {
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(
					getClass().getResource("/com/norbemex/poc/cancellation/dialog/dialogpane_cancel_invoice.fxml"));
			// load() injects the fields and calls initialize(), so the bindings below can use
			// detailsController and the services' handlers are already registered.
			loader.setController(this);
			DialogPane pane = loader.load();

			pane.getHeader().disableProperty().bind(
					amountService.runningProperty().or(noteService.runningProperty().or(cancelService.runningProperty())));
			pane.getContent().disableProperty().bind(
					amountService.runningProperty().or(noteService.runningProperty().or(cancelService.runningProperty())));

			// ReadEvents from child controls reach the pane and start a note read.
			pane.addEventHandler(ReadEvent.ANY, e -> onRead(e));

			Node refreshButton = pane.lookupButton(refreshButtonType);
			// A filter that consumes the action keeps the dialog's default button handling from
			// closing the dialog; refresh only restarts the amount service.
			refreshButton.addEventFilter(ActionEvent.ANY, e -> onRefresh(e));
			refreshButton.disableProperty().bind(
					amountService.runningProperty().or(noteService.runningProperty().or(cancelService.runningProperty())));
			ButtonBar.setButtonUniformSize(refreshButton, false);

			Node approveButton = pane.lookupButton(appropoveButtonType);
			approveButton.addEventFilter(ActionEvent.ANY, e -> onAppropove(e));
			// Approve needs both controllers ready and no service running.
			approveButton.disableProperty()
					.bind(detailsController.readyProperty().not().or(invoiceController.readyProperty().not())
							.or(amountService.runningProperty()
									.or(noteService.runningProperty().or(cancelService.runningProperty()))));

			ButtonBar.setButtonUniformSize(approveButton, false);

			initOwner(window);
			initModality(Modality.APPLICATION_MODAL);
			setTitle("Кредитно известие");
			setDialogPane(pane);

			// The cash amount and device date are fetched each time the dialog is shown.
			setOnShown(e -> amountService.start(BigDecimal.ZERO));
			// Deferred so focus is requested after the pane is laid out.
			Platform.runLater(() -> detailsController.requestFocus());

		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Every service gets the same three handlers; they tell the services apart by the event
	 * source's class.
	 */
	@FXML
	private void initialize() {
		amountService.setOnScheduled(e -> onScheduled(e));
		amountService.setOnSucceeded(e -> onSucceeded(e));
		amountService.setOnFailed(e -> onFailed(e));

		noteService.setOnScheduled(e -> onScheduled(e));
		noteService.setOnSucceeded(e -> onSucceeded(e));
		noteService.setOnFailed(e -> onFailed(e));

		cancelService.setOnScheduled(e -> onScheduled(e));
		cancelService.setOnSucceeded(e -> onSucceeded(e));
		cancelService.setOnFailed(e -> onFailed(e));
	}

	// Any service other than the cash amount refresh resets the loaded document data
	private void onScheduled(WorkerStateEvent e) {
		if (!(e.getSource() instanceof AmountService)) {
			invoiceController.clearInvoice();
			articlesPane.clearArticles();
			articlesPane.setComments(null);

			detailsController.setFmin(null);
			detailsController.setDateTime(null);
			detailsController.setUNP(null);

			// The note window is emptied only if it is currently open.
			if (noteDialog != null && noteDialog.isShowing()) {
				noteDialog.setDocument(null);
				noteDialog.showNote(null);
			}

		}
	}

	@SuppressWarnings("unchecked")
	private void onSucceeded(WorkerStateEvent e) {
		if (e.getSource() instanceof AmountService) {
			// The amount service yields a map whose "date" and "amount" entries are cast to
			// LocalDateTime and BigDecimal.
			Map<String, Object> value = amountService.getValue();
			headerController.setDate((LocalDateTime) value.get("date"));
			headerController.setAmount((BigDecimal) value.get("amount"));
		} else if (e.getSource() instanceof ReadNoteService) {
			Document value = ((ReadNoteService) e.getSource()).getValue();

			detailsController.setFmin(value.getFmin());
			detailsController.setDateTime(value.getDateTime());
			detailsController.setUNP(value.getUNP());
			articlesPane.setArticles(value.getArticles());
			articlesPane.setComments(value.getComments());
			invoiceController.setInvoice(value.getInvoice());

			// The note window is owned by this dialog's window.
			if (noteDialog == null) {
				noteDialog = new ShowNoteDialog(getDialogPane().getScene().getWindow());
				noteDialog.setOnCloseRequest(ex -> noteDialog = null);
			}

			noteDialog.show();
			noteDialog.setDocument(value.getId());
			noteDialog.showNote(value.getText());

		} else if (e.getSource() instanceof CancelService) {
			// Setting a result closes this dialog with the approve type; returning skips the focus
			// request.
			setResult(appropoveButtonType);
			return;
		}

		Platform.runLater(() -> detailsController.requestFocus());
	}

	private void onFailed(WorkerStateEvent e) {
		showErrorMessage(e.getSource().getException().getLocalizedMessage());
	}

	public void setReason(Reason reason) {
		detailsController.setReason(reason);
	}

	public void setDate(LocalDateTime time) {
		detailsController.setDateTime(time);
	}

	public void setDocument(Integer document) {
		detailsController.setDocument(document);
	}

	public void setUNP(String unp) {
		detailsController.setUNP(unp);
	}

	public void setFmin(String fmin) {
		detailsController.setFmin(fmin);
	}

	public void setTotal(BigDecimal value) {
		total.set(value);
	}

	@FXML
	private void onCashIn(ActionEvent event) {
		// The header's amount and date are bound to the cash dialog's properties, so edits show
		// live until its close request unbinds them.
		CashAmountDialog dialog = new CashAmountDialog(getDialogPane().getScene().getWindow());
		dialog.setAmount(headerController.getAmount());
		dialog.setDate(headerController.getDate());

		headerController.amountProperty().bind(dialog.amountProperty());
		headerController.dateProperty().bind(dialog.dateProperty());

		dialog.setOnCloseRequest(e -> {
			headerController.amountProperty().unbind();
			headerController.dateProperty().unbind();
		});

		dialog.show();
	}

	@FXML
	private void onRefresh(ActionEvent e) {
		e.consume();
		amountService.start(BigDecimal.ZERO);
	}

	@FXML
	private void onAppropove(ActionEvent e) {
		// Consumed so the dialog stays open; it closes only when the cancel service succeeds.
		e.consume();

		
		Reason reason = detailsController.getReason();
		// Sum of the article totals; an empty list gives zero.
		BigDecimal sum = articlesPane.getArticles().stream().map(Article::getTotal).reduce(BigDecimal.ZERO, BigDecimal::add);
		LocalDateTime date = headerController.getDate();
		
		// This date is the device's current date, filled from the amount service, and every later
		// check relies on it.
		if ( date == null) {
			showErrorMessage("Приложението не може да получи текущите дата и час на фискалното устройство!");
			return;
		}

		LocalDateTime dateTime = detailsController.getDateTime();
		if ( Reason.REASON_02 == reason) {
			// Deadline is the 7th of the month after the document, at LocalTime.MAX. Example: a
			// document on the 20th becomes the 7th of that month, then the 7th of the next month,
			// end of day. Setting the day before adding a month avoids clamping for documents
			// dated the 29th to 31st.
			if ( date.isAfter(dateTime.withDayOfMonth(7).plusMonths(1).with(LocalTime.MAX))) {
				showErrorMessage("Сторно с основание \"ОПЕРАТОРСКА ГРЕШКА\" може да бъде извършено до 7-мо число на следващия месец!");
				return;
			}
		} else {
			// Other reasons need cash on hand of at least the reversal sum: an amount of 50
			// against a sum of 80 is rejected.
			BigDecimal amount = headerController.getAmount();
			if ( amount == null) {
				showErrorMessage("Приложението не може да получи информация за касовата наличност!");
				return;
			}
			
			if ( amount.compareTo(sum) < 0) {
				showErrorMessage("Недостатъчна касова наличност!");
				return;
			}
		}
		
		// A document dated later than the device clock is rejected for every reason.
		if ( date.isBefore(dateTime)) {
			showErrorMessage("Датата и часът на документа са по-големи от текущите дата и час на фискалното устройство!");
			return;
		}
		
		Document document = new Document(detailsController.getDocument());
		document.setReason(detailsController.getReason());
		document.setFmin(detailsController.getFmin());
		document.setDateTime(detailsController.getDateTime());
		document.setUNP(detailsController.getUNP());
		document.setArticles(articlesPane.getArticles());
		document.setTotal(sum);
		// The Document's comments are replaced by the pane's comments rather than kept alongside
		// them.
		document.getComments().clear();
		document.getComments().addAll(articlesPane.getComments());
		document.setInvoice(invoiceController.getInvoice());
		
		// Its scheduled handler clears the form, and its success handler closes the dialog.
		cancelService.start(document);
	}

	private void onRead(ReadEvent event) {
		// Reads the note for the document number currently in the details controls.
		noteService.start(detailsController.getDocument());
	}
	
	private void showErrorMessage(String message) {
		
		// Before the pane is attached to a scene there is no window to own an alert, so the
		// message goes to standard error instead.
		Scene scene = getDialogPane().getScene();
		if ( scene == null) {
			System.err.println(message);
			return;
		}
		
		Alert alert = new Alert(Alert.AlertType.ERROR);
		alert.initOwner(scene.getWindow());
		alert.initModality(Modality.APPLICATION_MODAL);
		alert.setTitle("Грешка");
		alert.setHeaderText(null);
		alert.setContentText(message);
		// A single close button replaces the alert's default buttons.
		alert.getButtonTypes().setAll(new ButtonType("Затвори", ButtonBar.ButtonData.CANCEL_CLOSE));
		alert.show();
	}
}
