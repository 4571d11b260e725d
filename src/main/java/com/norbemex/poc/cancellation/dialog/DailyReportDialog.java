/*
 * Modal dialog that shows the day's totals from DailyInfoService and, on approval, runs
 * DailyReportService with the two checkbox options. The two services share one success handler and
 * one failure handler, which tell them apart by the event source. The whole pane is disabled while
 * either service runs, and a successful report closes the dialog. The first totals load starts
 * while the FXML is being loaded.
 */
package com.norbemex.poc.cancellation.dialog;

import com.norbemex.poc.cancellation.dialog.controller.DailyInfoController;
import com.norbemex.poc.cancellation.service.DailyInfoService;
import com.norbemex.poc.cancellation.service.DailyReportService;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;

import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.stage.Modality;
import javafx.stage.Window;

public class DailyReportDialog extends Dialog<ButtonType> {

    @FXML
    private DailyInfoController dailyInfoController;
    @FXML
    private CheckBox articlesCheckBox;
    @FXML
    private CheckBox departmentsCheckBox;    
    @FXML
    private ButtonType okButtonType;
    @FXML
    private ButtonType refreshButtonType;
    
    private DailyInfoService infoService = new DailyInfoService();
    private DailyReportService reportService = new DailyReportService();
    
    public DailyReportDialog(Window window){
        try{
            var loader = new FXMLLoader();
            loader.setLocation(getClass().getResource("/com/norbemex/poc/cancellation/dialog/dialogpane_daily_reoprt.fxml"));
            loader.setController(this); /* Controller must be set before we load the document */
            DialogPane dialogPane = loader.load();
            
            // Disabling the whole pane locks the buttons and checkboxes together, so no second
            // start can be issued while a run is active.
            dialogPane.disableProperty().bind(reportService.runningProperty().or(infoService.runningProperty()));
            
            var okButton = dialogPane.lookupButton(okButtonType);
            // The filter consumes the action, so OK does not close the dialog at once; the dialog
            // closes only when the report succeeds.
            okButton.addEventFilter(ActionEvent.ANY, e -> onApprove(e));
            ButtonBar.setButtonUniformSize(okButton, false);

            
            var refreshButton = dialogPane.lookupButton(refreshButtonType);
            refreshButton.addEventFilter(ActionEvent.ANY, this::onRefresh);
            
            initOwner(window);
            initModality(Modality.APPLICATION_MODAL);
            setTitle("Дневен финансов отчет");
            setDialogPane(dialogPane);
        }catch(IOException e){
            throw new RuntimeException(e);
        }
    }

    @FXML
    private void initialize(){
        infoService.setOnSucceeded(this::onSucceeded);
        infoService.setOnFailed(this::onFailed);
        reportService.setOnSucceeded(this::onSucceeded);
        reportService.setOnFailed(this::onFailed);
        // Runs inside load(), before the owner and the pane are set. If this run fails before the
        // dialog has a scene, the error is only printed to standard error.
        infoService.start();
    }
    
    private void onRefresh(ActionEvent event){
        event.consume();
        infoService.start();
    }
    
    private void onApprove(ActionEvent event){
        event.consume();
        // The first argument is always true; the other two pass the checkbox states at the moment
        // of approval.
        reportService.start(true, articlesCheckBox.isSelected(), departmentsCheckBox.isSelected());    
    }
    
    private void onSucceeded(WorkerStateEvent event){
        // Reference comparison picks the service, since both report here. The info result is read
        // as a map, and each cast throws ClassCastException if its key holds another type.
        if(event.getSource() == infoService){
            var result = infoService.getValue();
            dailyInfoController.setDate((LocalDateTime)result.get("date"));
            dailyInfoController.setCashAmount((BigDecimal)result.get("cashAmount"));
            dailyInfoController.setTotalAmount((BigDecimal)result.get("totalAmount"));
            return;
        }
        if(event.getSource() == reportService){
            System.out.println(reportService.getValue());
            close();
            return;
        }
    }
    
    private void onFailed(WorkerStateEvent event){
        showErrorMessage(event.getSource().getException().getLocalizedMessage());
    }
    
    /**
     * With no scene, the message goes to standard error. Otherwise an alert titled like the dialog
     * is shown, and the method does not wait for it.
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
        alert.setTitle(getTitle());
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.getButtonTypes().setAll(new ButtonType("Затвори", ButtonBar.ButtonData.CANCEL_CLOSE));
        alert.show();
    }
}
