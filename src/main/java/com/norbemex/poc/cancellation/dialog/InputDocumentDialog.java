/*
 * Asks the user for a document number of up to seven digits and returns it as an Integer, or null
 * when the dialog is cancelled. The FXML pane is loaded with this object as controller, so
 * initialize() installs the digit filter before the constructor binds the OK button and sets the
 * result converter. setDocumentId can fill in a number before the dialog is shown.
 */
package com.norbemex.poc.cancellation.dialog;

import java.io.IOException;
import java.util.Objects;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.stage.Modality;
import javafx.stage.Window;

public class InputDocumentDialog extends Dialog<Integer>
{
    @FXML private TextField textField;
    @FXML private ButtonType okButtonType;

    public InputDocumentDialog(Window owner)
    {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader();
            fxmlLoader.setLocation(getClass().getResource("/com/norbemex/poc/cancellation/dialog/dialogpane_input_document.fxml"));
            fxmlLoader.setController(this);
            DialogPane dialogPane = fxmlLoader.load();
            // OK is enabled only while the field holds text.
            dialogPane.lookupButton(okButtonType).disableProperty().bind(textField.textProperty().isEmpty());

            initOwner(owner);
            initModality(Modality.APPLICATION_MODAL);
            setTitle("Търсене");
            setDialogPane(dialogPane);
            // Any button other than OK, or an empty field, gives null; otherwise the digits are
            // parsed, and since there are at most seven of them the value stays below 10,000,000,
            // well within int range.
            setResultConverter(dialogButton -> {
                if (!Objects.equals(dialogButton, okButtonType)) {
                    return null;
                }
                if (textField.textProperty().isEmpty().getValue()) {
                    return null;
                }
                return Integer.valueOf(textField.textProperty().getValueSafe());
            });

            // Focus is requested after the window is shown, deferred once more so that the field
            // can actually take it.
            setOnShown(dialogEvent -> Platform.runLater(() -> textField.requestFocus()));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @FXML
    private void initialize()
    {
        // Rejects every edit that would leave anything but zero to seven digits, such as letters
        // or an eighth digit.
        textField.setTextFormatter(new TextFormatter<>(change -> {
            if (change.getControlNewText().matches("\\d{0,7}")) {
                return change;
            } else {
                return null;
            }
        }));
    }

    /**
     * A null id clears the field, which in turn disables OK.
     */
    public void setDocumentId(Integer docId)
    {
        if (docId != null) {
            textField.setText(docId.toString());
        } else {
            textField.clear();
        }
    }
}
