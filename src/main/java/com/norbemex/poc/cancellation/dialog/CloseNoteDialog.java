/*
 * Modal dialog that asks the fiscal device whether a receipt is open and, when approved, cancels
 * it. Both the check and the cancel go through one CloseService that runs in the background. Each
 * run clears the fields when it is scheduled. When it finishes, it fills the header, item count
 * and total from the returned Status, or shows an error. While a run is active, everything is
 * locked. The fields and the approve button stay disabled until a run reports an open receipt. The
 * first check starts once the dialog is shown.
 */
package com.norbemex.poc.cancellation.dialog;

import com.norbemex.poc.cancellation.model.Status;
import com.norbemex.poc.cancellation.service.CloseService;
import com.norbemex.poc.cancellation.service.task.CloseTask;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Modality;
import javafx.stage.Window;

public class CloseNoteDialog extends Dialog<ButtonType> {

    
    /**
     * Always two decimals with a dot as separator, whatever the default locale. The pattern has no
     * grouping, so 1234.5 becomes "1234.50".
     */
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.00");
    
    static {
        var symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');    
        DECIMAL_FORMAT.setDecimalFormatSymbols(symbols);
    }
    @FXML
    private TextField itemsTextField;
    @FXML
    private TextField amountTextField;
    @FXML
    private ButtonType refreshButtonType;
    @FXML
    private ButtonType appropoveButtonType;

    /**
     * The same service instance is reused for checking and for cancelling, so each new run clears
     * what the previous one displayed.
     */
    private CloseService service = new CloseService(); 
    /**
     * True only after a finished run found an open fiscal or non-fiscal receipt. It starts false,
     * so the content and the approve button begin disabled.
     */
    private BooleanProperty openDocument = new SimpleBooleanProperty();
    
    public CloseNoteDialog(Window window){
        try{
            var loader = new FXMLLoader();
            loader.setLocation(getClass().getResource("/com/norbemex/poc/cancellation/dialog/dialogpane_close_note.fxml"));
            loader.setController(this); /* Controller must be set before we load the document */
            DialogPane dialogPane = loader.load();
            
            dialogPane.getHeader().disableProperty().bind(service.runningProperty());
            dialogPane.getContent().disableProperty().bind(openDocument.not().or(service.runningProperty()));
            
            var refreshButton = dialogPane.lookupButton(refreshButtonType);
            // Consuming the action in a filter stops this button from closing the dialog, so it
            // stays open to show the new status.
            refreshButton.addEventFilter(ActionEvent.ANY, e -> onRefresh(e));
            refreshButton.disableProperty().bind(service.runningProperty());
            
            var approoveButton = dialogPane.lookupButton(appropoveButtonType);
            approoveButton.addEventFilter(ActionEvent.ANY, e -> onAppropove(e));
            approoveButton.disableProperty().bind(service.runningProperty().or(openDocument.not()));
            ButtonBar.setButtonUniformSize(approoveButton, false); /* Do not stretch the button */
            
            initOwner(window);
            initModality(Modality.APPLICATION_MODAL);
            setTitle("Анулиране");
            setDialogPane(dialogPane);
            // Starting here, rather than in the constructor, means an error alert has a scene and
            // window to attach to.
            setOnShown(e -> service.start());
        }catch(IOException e){
            throw new RuntimeException(e);
        }
    }    
    
    /**
     * FXMLLoader calls this during load(), after the fields are injected. The handlers are
     * therefore in place before the constructor binds or starts anything.
     */
    @FXML
    private void initialize(){
        service.setOnScheduled(this::onScheduled);
        service.setOnSucceeded(this::onSucceeded);
        service.setOnFailed(this::onFailed);
    }
    
    private void onScheduled(WorkerStateEvent e){
        setHeaderText(null);
        itemsTextField.clear();
        amountTextField.clear();
    }

    private void onSucceeded(WorkerStateEvent e){
        var status = ((CloseService)e.getSource()).getValue();
        // A null status counts as undeterminable, so the flag is cleared and a cancel cannot be
        // attempted on a stale result.
        if(status == null){
            setHeaderText(null);
            openDocument.setValue(false);
            showErrorMessage("Статусът на фискалното устройство не може да бъде определен.");
            return;
        }
        switch(status.getState()){
        case FISCAL:
            setHeaderText("Отворен е фискален бон");
            itemsTextField.setText(status.getItems().toString());
            amountTextField.setText(DECIMAL_FORMAT.format(status.getTotal()));
            openDocument.setValue(true);
            // Deferred because the content stays disabled until openDocument is true and the
            // service has stopped running, and a disabled field cannot take focus.
            Platform.runLater(() -> itemsTextField.requestFocus());            
            break;
        case NOT_FISCAL:
            setHeaderText("Отворен е служебен бон");
            itemsTextField.clear();
            amountTextField.clear();
            openDocument.setValue(true);
            Platform.runLater(() -> itemsTextField.requestFocus());
            break;
        case NONE:
            setHeaderText("Няма отворен фискален или служебен бон");
            itemsTextField.clear();
            amountTextField.clear();
            openDocument.setValue(false);                
            Platform.runLater(() -> getDialogPane().lookupButton(refreshButtonType).requestFocus());
            break;
        // Any other state keeps the header and fields as onScheduled cleared them, and leaves
        // openDocument at its previous value.
        default:
            break;
        }
    }
    
    private void onFailed(WorkerStateEvent e){
        setHeaderText(null);
        openDocument.setValue(false);
        showErrorMessage(e.getSource().getException().getLocalizedMessage());
    }
    
    @FXML
    private void onRefresh(ActionEvent event){
        event.consume();
        service.start(CloseTask.Action.CHECK);
    }

    @FXML
    private void onAppropove(ActionEvent event){
        event.consume();
        service.start(CloseTask.Action.CANCEL);
    }
        
    /**
     * Falls back to standard error when the pane has no scene. Otherwise it shows a modal alert
     * owned by the dialog's window, with a single close button, and returns without waiting.
     */
    private void showErrorMessage(String message){
        var scene = getDialogPane().getScene();
        if(scene == null){
            System.err.println(message);
            return;
        }
        var alert = new Alert(Alert.AlertType.ERROR);
        alert.initOwner(scene.getWindow());
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.setTitle("Грешка");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.getButtonTypes().setAll(new ButtonType("Затвори", ButtonBar.ButtonData.CANCEL_CLOSE));
        alert.show();
    }
}
