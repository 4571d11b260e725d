/*
 * A modal dialog that collects a report range and passes it to a ReportService. The range is
 * either two dates or two block numbers, and a flag asks for a detailed report. The constructor
 * loads the FXML pane with this object as controller, so initialize runs inside load, before the
 * OK button is looked up. OK is intercepted by an event filter that consumes the click, which
 * keeps the dialog open, and starts the service with the values from the selected tab. The pane is
 * disabled while the service runs; a result is printed and a failure is shown in an error alert.
 */
package com.norbemex.poc.cancellation.dialog;

import com.norbemex.poc.cancellation.service.ReportService;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.function.UnaryOperator;

import javafx.beans.property.IntegerProperty;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.stage.Modality;
import javafx.stage.Window;
import javafx.util.StringConverter;

public class PeriodicReportDialog extends Dialog<ButtonType> {

    /**
     * Upper bound shared by both spinner value factories and by the text filter that guards their
     * editors.
     */
    private static final int MAX_BLOCK = 5000;
    @FXML
    private TabPane tabPane;
    @FXML
    private DatePicker fromDatePicker;
    @FXML
    private DatePicker toDatePicker;
    @FXML
    private Spinner<Integer> fromSpinner;
    @FXML
    private Spinner<Integer> toSpinner;
    @FXML
    private CheckBox detailedReportCheckBox;
    @FXML
    private ButtonType okButtonType;

    /**
     * Its running state disables the pane, and its success and failure callbacks are attached in
     * initialize.
     */
    private ReportService service = new ReportService();

    public PeriodicReportDialog(Window owner) {
        try {
            FXMLLoader dialogLoader = new FXMLLoader();
            dialogLoader.setLocation(getClass().getResource("/com/norbemex/poc/cancellation/dialog/dialogpane_periodic_report.fxml"));
            dialogLoader.setController(this);
            DialogPane dialogPane = dialogLoader.load();
            // Disabling the whole pane also disables OK, so a second start cannot be triggered
            // while one is running.
            dialogPane.disableProperty().bind(service.runningProperty());
            Node okButton = dialogPane.lookupButton(okButtonType);
            // A filter runs before the button's own handler, so consuming the event there stops
            // the dialog from closing on OK.
            okButton.addEventFilter(ActionEvent.ANY, event -> onApprove(event));
            // Lets OK keep its own width instead of being sized to match the other buttons in the
            // bar.
            ButtonBar.setButtonUniformSize(okButton, false);
            initOwner(owner);
            initModality(Modality.APPLICATION_MODAL);
            setTitle("Периодичен отчет");
            setDialogPane(dialogPane);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @FXML
    private void initialize() {
        service.setOnSucceeded(event -> onSucceeded(event));
        service.setOnFailed(event -> onFailed(event));
        // The default range is the whole previous month. Subtracting the month before picking day
        // 1 makes January roll back to December of the prior year.
        LocalDate minMonthAgo = LocalDate.now().minusMonths(1).withDayOfMonth(1);
        LocalDate maxMonthAgo = minMonthAgo.withDayOfMonth(minMonthAgo.lengthOfMonth());
        fromDatePicker.setValue(minMonthAgo);
        // Dates are shown and typed as day-month-year with dashes; text in any other shape makes
        // LocalDate.parse throw. The same converter is reused by the to picker.
        fromDatePicker.setConverter(new StringConverter<>() {
            private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("dd-MM-yyyy");

            @Override
            public String toString(LocalDate date) {
                return date != null ? date.format(DATE_FORMATTER) : null;
            }

            @Override
            public LocalDate fromString(String dateString) {
                return dateString != null ? LocalDate.parse(dateString, DATE_FORMATTER) : null;
            }
        });
        // Cells are built when the popup opens, so each day is checked against the to date at that
        // moment. Days after it are disabled and tinted, which keeps from no later than to.
        fromDatePicker.setDayCellFactory(picker -> new DateCell() {
            @Override
            public void updateItem(LocalDate date, boolean empty) {
                super.updateItem(date, empty);
                if (date.isAfter(toDatePicker.getValue())) {
                    setDisable(true);
                    setStyle("-fx-background-color: #ffc0cb;");
                }
            }
        });
        toDatePicker.setValue(maxMonthAgo);
        toDatePicker.setConverter(fromDatePicker.getConverter());
        // Mirror of the from picker: days before the current from date cannot be picked.
        toDatePicker.setDayCellFactory(picker -> new DateCell() {
            @Override
            public void updateItem(LocalDate date, boolean empty) {
                super.updateItem(date, empty);
                if (date.isBefore(fromDatePicker.getValue())) {
                    setDisable(true);
                    setStyle("-fx-background-color: #ffc0cb;");
                }
            }
        });
        // Accept only digits; clamp the spinner text to the range 1..MAX_BLOCK
        UnaryOperator<TextFormatter.Change> filter = change -> {
            // This is the full editor text after the edit, so the checks apply to the result
            // rather than only the typed characters.
            String newText = change.getControlNewText();
            if (newText.matches("\\d*")) {
                // Clearing the field puts 1 back directly and drops the change.
                if (newText.isBlank()) {
                    TextField control = (TextField) change.getControl();
                    control.setText("1");
                    return null;
                }
                Integer value = Integer.valueOf(newText);
                // Example: appending 9 to 4999 gives 49999, which is over 5000, so the text
                // becomes 5000 and the keystroke is dropped.
                if (value > MAX_BLOCK) {
                    TextField control = (TextField) change.getControl();
                    control.setText(String.valueOf(MAX_BLOCK));
                    return null;
                }
                // Zero, including forms like 00, is replaced by 1.
                if (value < 1) {
                    TextField control = (TextField) change.getControl();
                    control.setText("1");
                    return null;
                }
                return change;
            } else {
                // A non-digit anywhere rejects the edit and leaves the text as it was.
                return null;
            }
        };
        // The filter keeps no state of its own, so one instance serves both editors.
        fromSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, MAX_BLOCK));
        fromSpinner.getEditor().setTextFormatter(new TextFormatter(filter));
        toSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, MAX_BLOCK));
        toSpinner.getEditor().setTextFormatter(new TextFormatter(filter));
        // Cross-binding the bounds keeps from at or below to. For example, with to at 300, from
        // cannot go above 300, and to cannot drop below the current from.
        IntegerProperty fromProperty = ((SpinnerValueFactory.IntegerSpinnerValueFactory) fromSpinner.getValueFactory()).maxProperty();
        fromProperty.bind(toSpinner.valueProperty());
        IntegerProperty toProperty = ((SpinnerValueFactory.IntegerSpinnerValueFactory) toSpinner.getValueFactory()).minProperty();
        toProperty.bind(fromSpinner.valueProperty());
    }

    private void onApprove(ActionEvent event) {
        event.consume();
        // The selected tab's user data decides which pair of controls is read; a value other than
        // the two cases starts nothing.
        switch ((String) tabPane.getSelectionModel().getSelectedItem().getUserData()) {
            case "date":
                service.start(
                        fromDatePicker.getValue(),
                        toDatePicker.getValue(),
                        detailedReportCheckBox.isSelected()
                );
                break;
            case "block":
                service.start(
                        fromSpinner.getValue(),
                        toSpinner.getValue(),
                        detailedReportCheckBox.isSelected()
                );
                break;
        }
    }

    private void onSucceeded(WorkerStateEvent event) {
        // The service's result string goes to standard output, and the dialog stays open.
        String response = service.getValue();
        System.out.println(response);
    }

    private void onFailed(WorkerStateEvent event) {
        // The event source is the failed worker, and its exception's message is what the user
        // sees.
        showErrorMessage(event.getSource().getException().getLocalizedMessage());
    }

    private void showErrorMessage(String message) {
        Scene ownerScene = getDialogPane().getScene();
        // Without a scene there is no window to own an alert, so the message goes to standard
        // error instead.
        if (ownerScene == null) {
            System.err.println(message);
            return;
        }
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.initOwner(ownerScene.getWindow());
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.setTitle(getTitle());
        alert.setHeaderText(null);
        alert.setContentText(message);
        // Replaces the alert's default buttons with one close button. show does not wait for the
        // alert to be closed.
        alert.getButtonTypes().setAll(new ButtonType("Затвори", ButtonBar.ButtonData.CANCEL_CLOSE));
        alert.show();
    }

}
