/*
 * Runs the modal cancellation dialog for a note, with its pane loaded from FXML and this object as
 * the FXML controller. Three background services feed it: one fetches the device date and cash
 * amount, one reads a note into the details and article views, and one submits the cancellation.
 * While any of them runs, the header, the content and both buttons are disabled. All three report
 * to shared onScheduled, onSucceeded and onFailed handlers, which tell the services apart by the
 * class of the event source. The dialog closes only when the cancel service succeeds and sets the
 * approve result.
 */
package com.norbemex.poc.cancellation.dialog;

import com.norbemex.poc.cancellation.control.ArticlesPane;
import com.norbemex.poc.cancellation.dialog.controller.CashAmountController;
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

public class CancelNoteDialog extends Dialog<ButtonType> {
	@FXML
	private CashAmountController headerController;
	@FXML
	private NoteController detailsController;
	@FXML
	private ArticlesPane articlesPane;
	@FXML
	private ButtonType refreshButtonType;
	@FXML
	private ButtonType appropoveButtonType;
	
	private ObjectProperty<BigDecimal> total = new SimpleObjectProperty<>();
	
	private AmountService amountService = new AmountService();
	private ReadNoteService noteService = new ReadNoteService();
	private CancelService cancelService = new CancelService();
	/**
	 * Created on the first successful note read and set back to null when the user closes it, so
	 * the next read opens a fresh preview window.
	 */
	private ShowNoteDialog noteDialog;
	
	public CancelNoteDialog(Window owner) {
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(getClass().getResource("/com/norbemex/poc/cancellation/dialog/dialogpane_cancel_note.fxml"));
			// Registering this object as controller makes load() inject the @FXML fields and call
			// initialize(). Both must happen before the bindings below, which use
			// detailsController and the button types.
			loader.setController(this);
			
			DialogPane dialogPane = loader.load();
			
			// Header, content and buttons are disabled while any service runs, so no edit or
			// second request can start mid-run.
			dialogPane.getHeader().disableProperty().bind(amountService.runningProperty()
					.or(noteService.runningProperty())
					.or(cancelService.runningProperty()));
			dialogPane.getContent().disableProperty().bind(amountService.runningProperty()
					.or(noteService.runningProperty())
					.or(cancelService.runningProperty()));
			// A ReadEvent fired anywhere inside the pane starts the note read.
			dialogPane.addEventHandler(ReadEvent.ANY, event -> onRead(event));
			
			Node refreshButton = dialogPane.lookupButton(refreshButtonType);
			// This is a filter rather than a handler, and onRefresh consumes the event, so the
			// dialog button refreshes the amount without closing the dialog.
			refreshButton.addEventFilter(ActionEvent.ANY, event -> onRefresh(event));
			refreshButton.disableProperty().bind(amountService.runningProperty()
					.or(noteService.runningProperty())
					.or(cancelService.runningProperty()));
			ButtonBar.setButtonUniformSize(refreshButton, false);
			
			Node executeButton = dialogPane.lookupButton(appropoveButtonType);			
			executeButton.addEventFilter(ActionEvent.ANY, event -> onAppropove(event));
			// Approval also waits for the details controller to report ready.
			executeButton.disableProperty().bind(detailsController.readyProperty().not()
					.or(amountService.runningProperty())
					.or(noteService.runningProperty())
					.or(cancelService.runningProperty()));
			ButtonBar.setButtonUniformSize(executeButton, false);
			
			initOwner(owner);
			initModality(Modality.APPLICATION_MODAL);
			setTitle("Сторно бон");
			setDialogPane(dialogPane);
			
			// Fetches the device date and cash amount into the header each time the dialog is
			// shown, using the same call as the refresh button.
			setOnShown(event -> amountService.start(BigDecimal.ZERO));
			
			// The focus request is deferred until the current event processing finishes.
			Platform.runLater(() -> detailsController.requestFocus());
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	@FXML
	private void initialize() {
		amountService.setOnScheduled(event -> onScheduled(event));
		amountService.setOnSucceeded(event -> onSucceeded(event));
		amountService.setOnFailed(event -> onFailed(event));
		
		noteService.setOnScheduled(event -> onScheduled(event));
		noteService.setOnSucceeded(event -> onSucceeded(event));
		noteService.setOnFailed(event -> onFailed(event));
		
		cancelService.setOnScheduled(event -> onScheduled(event));
		cancelService.setOnSucceeded(event -> onSucceeded(event));
		cancelService.setOnFailed(event -> onFailed(event));
	}
	
	private void onScheduled(WorkerStateEvent event) {
		// Only a note read or a cancel clears the shown document; an amount refresh leaves it in
		// place.
		if (!(event.getSource() instanceof AmountService)) {
			articlesPane.clearArticles();
			articlesPane.setComments(null);
			detailsController.setFmin(null);
			detailsController.setDateTime(null);
			detailsController.setUNP(null);
			
			// An open preview window is blanked as well, so it never shows a stale note.
			if (noteDialog != null && noteDialog.isShowing()) {
				noteDialog.setDocument(null);
				noteDialog.showNote(null);
			}
		}
	}
	
	private void onSucceeded(WorkerStateEvent event) {
		if (event.getSource() instanceof AmountService) {
			// The service returns a map whose "date" and "amount" entries are cast to
			// LocalDateTime and BigDecimal.
			Map<String, Object> value = amountService.getValue();
			headerController.setDate((LocalDateTime)value.get("date"));
			headerController.setAmount((BigDecimal)value.get("amount"));
		} else if (event.getSource() instanceof ReadNoteService) {
			Document document = ((ReadNoteService)event.getSource()).getValue();
			
			detailsController.setFmin(document.getFmin());
			detailsController.setDateTime(document.getDateTime());
			detailsController.setUNP(document.getUNP());
			
			articlesPane.setArticles(document.getArticles());
			articlesPane.setComments(document.getComments());

			if (noteDialog == null) {
				noteDialog = new ShowNoteDialog(getDialogPane().getScene().getWindow());
				noteDialog.setOnCloseRequest(eventClose -> noteDialog = null);
			}
			// The window is shown before its content is set, so a reused window also gets the new
			// document.
			noteDialog.show();
			
			noteDialog.setDocument(document.getId());
			noteDialog.showNote(document.getText());
		} else if (event.getSource() instanceof CancelService){
			// Setting the result closes the dialog with the approve type; the return skips the
			// refocus below.
			setResult(appropoveButtonType);
			return;
		}
		
		Platform.runLater(() -> detailsController.requestFocus());
	}
	
	private void onFailed(WorkerStateEvent event) {
		// The message of the failing service's exception is shown.
		showErrorMessage(event.getSource().getException().getLocalizedMessage());
	}
	
	public void setReason(Reason reason) {
		detailsController.setReason(reason);
	}

	public void setDate(LocalDateTime date) {
		detailsController.setDateTime(date);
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
		
	public void setTotal(BigDecimal total) {
		this.total.set(total);
	}
	
	/**
	 * The header's amount and date are bound to the cash dialog's values only while that dialog is
	 * open, so postings made there show here immediately. The bindings are dropped on close
	 * request.
	 */
	@FXML
	private void onCashIn(ActionEvent event) {
		CashAmountDialog cashAmountDialog = new CashAmountDialog(getDialogPane().getScene().getWindow());
		
		cashAmountDialog.setAmount(headerController.getAmount());
		cashAmountDialog.setDate(headerController.getDate());
		
		headerController.amountProperty().bind(cashAmountDialog.amountProperty());
		headerController.dateProperty().bind(cashAmountDialog.dateProperty());
		
		cashAmountDialog.setOnCloseRequest(eventClose -> {
			headerController.amountProperty().unbind();
			headerController.dateProperty().unbind();
		});
		
		cashAmountDialog.show();
	}
	
	@FXML
	private void onRefresh(ActionEvent event) {
		event.consume();
		amountService.start(BigDecimal.ZERO);
	}
	
	@FXML
	private void onAppropove(ActionEvent event) {
		// Consuming the event keeps the dialog open; it closes only from onSucceeded after the
		// cancel service finishes.
		event.consume();
		
		Reason reason = detailsController.getReason();
		// The total is the sum of the article totals, and zero for an empty list; for example,
		// 10.50 and 4.25 give 14.75.
		BigDecimal total = articlesPane.getArticles().stream().map(Article::getTotal).reduce(BigDecimal.ZERO, BigDecimal::add);
		
		LocalDateTime currentDateTime = headerController.getDate();
		if (null == currentDateTime) {
			showErrorMessage("Приложението не може да получи текущите дата и час на фискалното устройство!");
			return;
		}
		LocalDateTime documentDateTime = detailsController.getDateTime();
		
		// For REASON_02 the cash check is skipped, but the cancel must happen by the end of the
		// 7th of the month after the document. A document on day 20 of month M maps to day 7 of M,
		// then day 7 of M+1 at LocalTime.MAX. Setting day 7 before adding the month means no month
		// can be too short for the day.
		if (Reason.REASON_02 == reason) {
			if (currentDateTime.isAfter(documentDateTime.withDayOfMonth(7).plusMonths(1L).with(LocalTime.MAX))) {
				showErrorMessage("Сторно с основание \"ОПЕРАТОРСКА ГРЕШКА\" може да бъде извършено до 7-мо число на следващия месец!");
				return;
			}
		} else {
			// For every other reason the cash on hand must cover the total; for example, cash
			// 10.00 against a total of 14.75 is rejected.
			BigDecimal cashAmount = headerController.getAmount();
			if (null == cashAmount) {
				showErrorMessage("Приложението не може да получи информация за касовата наличност!");
				return;
			} else if (cashAmount.compareTo(total) < 0) {
				showErrorMessage("Недостатъчна касова наличност!");
				return;
			}
		}

		// The document time must not be later than the device time, whatever the reason.
		if (currentDateTime.isBefore(documentDateTime)) {
			showErrorMessage("Датата и часът на документа са по-големи от текущите дата и час на фискалното устройство!");
			return;
		}
		
		Document document = new Document(detailsController.getDocument());
		document.setReason(detailsController.getReason());
		document.setFmin(detailsController.getFmin());
		document.setDateTime(detailsController.getDateTime());
		document.setUNP(detailsController.getUNP());
		document.setArticles(articlesPane.getArticles());
		document.setTotal(total);
		// Clearing first leaves only the pane's comments on the document.
		document.getComments().clear();
		document.getComments().addAll(articlesPane.getComments());
		
		cancelService.start(document);
	}
	
	private void onRead(ReadEvent event) {
		// The note is read by the document number held in the details controller.
		noteService.start(detailsController.getDocument());
	}
	
	private void showErrorMessage(String errorMessage) {
		Scene scene = getDialogPane().getScene();
		// Before the pane is in a scene there is no window to own an alert, so the message goes to
		// standard error. Otherwise a non-blocking error alert with one close button is shown.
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
