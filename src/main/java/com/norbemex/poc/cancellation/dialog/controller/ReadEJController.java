/*
 * Reads the text lines for a document number through a DebugService and shows them in a text area,
 * which can then be cleared or saved as a .txt file. onRead parses the number field and starts the
 * service with it. The service's callbacks clear the area when a run is scheduled, append the
 * result lines on success and show an error alert on failure. running mirrors the service state,
 * and ready is true while the area holds text.
 */
package com.norbemex.poc.cancellation.dialog.controller;

import com.norbemex.poc.cancellation.service.DebugService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.stage.FileChooser;
import javafx.stage.Modality;

public class ReadEJController {

	@FXML
	private TextField textField;
	@FXML
	private TextArea textArea;

	/**
	 * Bound to the service's running state, so it cannot be set directly.
	 */
	private BooleanProperty running;
	private BooleanProperty ready;
	private DebugService service;

	/**
	 * Constructor.
	 */
	public ReadEJController() {

		running = new SimpleBooleanProperty(false);
		ready = new SimpleBooleanProperty(false);
		service = new DebugService();

	}

	/**
	 * Initialize.
	 */
	@FXML
	private void initialize() {

		running.bind(service.runningProperty());

		textField.setTextFormatter(new TextFormatter<String>(c -> {
			// Allows 0 to 7 digits, so the number always fits an Integer once it is not empty.
			if (c.getControlNewText().matches("\\d{0,7}"))
				return c;
			return null;
		}));

		ready.bind(Bindings.createBooleanBinding(
			() -> !textArea.textProperty().getValueSafe().isBlank(),
			textArea.textProperty()
		));

		// Clearing at scheduling time keeps lines from a previous run out of the new output.
		service.setOnScheduled(e -> textArea.clear());
		service.setOnSucceeded(e -> {
			// Each returned string becomes one line ending in a newline.
			for (String s : service.getValue())
				textArea.appendText(s + "\n");
		});
		service.setOnFailed(e -> showErrorMessage(e.getSource().getException()));

	}

	public boolean isRunning() {
		return running.get();
	}

	public ReadOnlyBooleanProperty runningProperty() {
		return running;
	}

	public boolean isReady() {
		return ready.get();
	}

	public ReadOnlyBooleanProperty readyProperty() {
		return ready;
	}

	@FXML
	private void onRead(ActionEvent event) {
		try {
			// An empty field makes Integer.valueOf throw NumberFormatException; it is caught below
			// and shown in the error alert.
			Integer document = Integer.valueOf(textField.textProperty().getValueSafe());
			service.start(document);
		} catch (Exception e) {
			showErrorMessage(e);
		}
	}

	@FXML
	private void onClear(ActionEvent event) {
		textField.clear();
		textArea.clear();
		textField.requestFocus();
	}

	@FXML
	private void onSave(ActionEvent event) {

		// create chooser
		FileChooser chooser = new FileChooser();
		chooser.setInitialDirectory(new File(System.getProperty("user.home")));
		chooser.getExtensionFilters().setAll(
			new FileChooser.ExtensionFilter("Text Files", "*.txt")
		);

		// show dlg
		File file = chooser.showSaveDialog(textArea.getScene().getWindow());
		// A cancelled dialog returns null, and nothing is written.
		if (Objects.isNull(file))
			return;

		// ensure extension
		String filepath = file.getAbsolutePath();
		// The check ignores case, so "notes" becomes "notes.txt" while "A.TXT" is kept as it is.
		if (!filepath.toLowerCase().endsWith(".txt"))
			file = new File(filepath + ".txt");

		// write to file
		try (FileOutputStream fos = new FileOutputStream(file)) {
			// getBytes uses the platform default charset; the stream replaces any existing file
			// content and is closed by try-with-resources.
			byte[] bytes = textArea.textProperty().getValueSafe().getBytes();
			fos.write(bytes);
		} catch (IOException e) {
			showErrorMessage(e);
		}

	}

	private void showErrorMessage(Throwable e) {
		Alert alert = new Alert(Alert.AlertType.ERROR);
		// Owned by the dialog window and application modal, so the user must dismiss it before
		// working in other windows.
		alert.initOwner(textField.getScene().getWindow());
		alert.initModality(Modality.APPLICATION_MODAL);
		alert.setTitle("Грешка");
		alert.setHeaderText(null);
		// Shows the cause's message when there is a cause, otherwise the exception's own message.
		alert.setContentText(Objects.nonNull(e.getCause())
			? e.getCause().getLocalizedMessage()
			: e.getLocalizedMessage());
		alert.show();
	}

}
