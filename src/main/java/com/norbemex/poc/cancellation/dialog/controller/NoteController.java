/*
 * Drives a JavaFX form that collects a reason, a date and time, a document number, a UNP and an
 * eight-digit fmin value, and reports through two boolean properties whether a lookup can start
 * and whether the whole form is complete. Text formatters reject edits that could never lead to a
 * valid value. The getters return null unless the text has its full form. FXML loading must call
 * initialize before the bindings or getters are used. The read button fires a ReadEvent from the
 * clicked node, so handlers further up the scene graph can react.
 */
package com.norbemex.poc.cancellation.dialog.controller;

import com.norbemex.poc.cancellation.control.DateTimePicker;
import com.norbemex.poc.cancellation.event.ReadEvent;
import com.norbemex.poc.cancellation.model.Reason;

import java.time.LocalDateTime;
import java.util.Objects;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.util.StringConverter;

public class NoteController {

	@FXML
	private DateTimePicker dateTimePicker;
	@FXML
	private TextField unpTextField;
	@FXML
	private TextField documentTextField;
	@FXML
	private TextField fminTextField;
	@FXML
	private ComboBox<Reason> reasonComboBox;

	/**
	 * Bound in initialize to "document field is not blank", so it stays false until FXML loading
	 * has run initialize.
	 */
	private BooleanProperty find;
	/**
	 * True only when a reason is selected, the document has 1 to 7 digits, fmin has exactly 8
	 * digits, a date and time is set, and the UNP is empty or fully formed.
	 */
	private BooleanProperty ready;

	/**
	 * Constructor.
	 */
	public NoteController() {
		find = new SimpleBooleanProperty();
		ready = new SimpleBooleanProperty();
	}

	/**
	 * Initialize.
	 */
	@FXML
	private void initialize() {

		reasonComboBox.getItems().setAll(Reason.values());
		// Empty or null cells get empty text, so a reused cell never keeps the label of an item it
		// showed earlier.
		reasonComboBox.setCellFactory(f -> new ListCell<Reason>() {

			@Override
			protected void updateItem(Reason reason, boolean empty) {
				super.updateItem(reason, empty);
				if (Objects.isNull(reason) || empty) {
					setText("");
				} else {
					setText(reason.getLabel());
				}
			}

		});
		// Shows a reason's label in the combo box and an empty string for no selection; fromString
		// returns null for any text.
		reasonComboBox.setConverter(new StringConverter<Reason>() {

			@Override
			public String toString(Reason reason) {
				return Objects.nonNull(reason) ? reason.getLabel() : "";
			}

			@Override
			public Reason fromString(String string) {
				return null;
			}

		});
		
		// accepts partial input while typing; the complete form is checked in the ready binding
		unpTextField.setTextFormatter(new TextFormatter<String>(c -> {
			// Every part is optional, so prefixes such as "AB123456-" pass while typing; returning
			// null rejects the edit and leaves the text unchanged.
			if (c.getControlNewText().matches("[A-Z]{0,2}\\d{0,6}\\-?[A-Za-z0-9]{0,4}\\-?\\d{0,7}"))
				return c;
			return null;
		}));
		
		documentTextField.setTextFormatter(new TextFormatter<String>(c -> {
			// Allows 0 to 7 digits, so the field can be emptied.
			if (c.getControlNewText().matches("\\d{0,7}"))
				return c;
			return null;
		}));
		
		fminTextField.setTextFormatter(new TextFormatter<String>(c -> {
			// Allows 0 to 8 digits; the ready binding later requires exactly 8.
			if (c.getControlNewText().matches("\\d{0,8}"))
				return c;
			return null;
		}));
		
		// Recomputed on every text change; whitespace-only text counts as blank.
		find.bind(Bindings.createBooleanBinding(() -> !documentTextField.textProperty().getValueSafe().isBlank(), documentTextField.textProperty()));

		// the UNP is optional: either empty or fully formed
		ready.bind(Bindings.isNotNull(reasonComboBox.valueProperty())
			.and(Bindings.createBooleanBinding(() -> documentTextField.textProperty().getValueSafe().matches("\\d{1,7}"), documentTextField.textProperty()))
			.and(Bindings.createBooleanBinding(() -> fminTextField.textProperty().getValueSafe().matches("\\d{8}"), fminTextField.textProperty()))
			.and(Bindings.isNotNull(dateTimePicker.dateTimeProperty()))
			.and(
				Bindings.createBooleanBinding(() -> unpTextField.textProperty().getValueSafe().isBlank(), unpTextField.textProperty())
				.or(Bindings.createBooleanBinding(() -> unpTextField.textProperty().getValueSafe().matches("[A-Z]{2}\\d{6}\\-[A-Za-z0-9]{4}\\-\\d{7}"), unpTextField.textProperty())))
		);

	}

	public boolean isFind() {
		return find.get();
	}

	public BooleanProperty findProperty() {
		return find;
	}

	public boolean isReady() {
		return ready.get();
	}

	public ReadOnlyBooleanProperty readyProperty() {
		return ready;
	}

	public void setReason(Reason reason) {
		reasonComboBox.getSelectionModel().select(reason);
	}

	public Reason getReason() {
		return reasonComboBox.getValue();
	}

	public void setDateTime(LocalDateTime dateTime) {
		dateTimePicker.setDateTime(dateTime);
	}

	public LocalDateTime getDateTime() {
		return dateTimePicker.getDateTime();
	}
	
	public void setDocument(Integer document) {
		documentTextField.setText(String.valueOf(document));
	}
	
	public Integer getDocument() {
		String document = documentTextField.textProperty().getValueSafe();
		// Empty or malformed text yields null; seven digits are at most 9999999, well inside int
		// range, so Integer.valueOf cannot overflow.
		return document.matches("\\d{1,7}") ? Integer.valueOf(document) : null;
	}

	public void setUNP(String unp) {
		unpTextField.setText(unp);
	}
	
	public String getUNP() {
		String unp = unpTextField.textProperty().getValueSafe();
		// Returns the text only in its complete form, for example "AB123456-x1Y2-1234567"; a
		// partial entry such as "AB123" gives null.
		return unp.matches("[A-Z]{2}\\d{6}\\-[A-Za-z0-9]{4}\\-\\d{7}") ? unp : null;
	}

	public void setFmin(String fmin) {
		fminTextField.setText(fmin);
	}

	public String getFmin() {
		String fmin = fminTextField.textProperty().getValueSafe();
		// Returns the text only when it is exactly 8 digits; anything shorter gives null.
		return fmin.matches("\\d{8}") ? fmin : null;
	}

	/**
	 * Casts the event source to Node, so the action must come from a node; the ReadEvent of type
	 * ANY bubbles up from that node.
	 */
	@FXML
	private void onRead(ActionEvent event) {
		((Node) event.getSource())
			.fireEvent(new ReadEvent(ReadEvent.ANY));
	}

	/**
	 * The window is focused before the field, so focus also lands on the field when the dialog
	 * window is not active; the field must belong to a shown scene.
	 */
	public void requestFocus() {
		documentTextField.getScene().getWindow().requestFocus();
		documentTextField.requestFocus();
	}

}
