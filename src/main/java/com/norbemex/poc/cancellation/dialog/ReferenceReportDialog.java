package com.norbemex.poc.cancellation.dialog;

import com.norbemex.poc.cancellation.dialog.controller.DailyInfoController;
import com.norbemex.poc.cancellation.service.DailyInfoService;
import com.norbemex.poc.cancellation.service.DailyReportService;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Map;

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
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.stage.Modality;
import javafx.stage.Window;

public class ReferenceReportDialog extends Dialog<ButtonType>
{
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

    public ReferenceReportDialog(Window mainStage) {
        try
        {
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(getClass().getResource("/com/norbemex/poc/cancellation/dialog/dialogpane_reference_reoprt.fxml"));
            loader.setController(this);

            DialogPane pane = loader.load();
            pane.disableProperty().bind(reportService.runningProperty().or(infoService.runningProperty()));

            Node button = pane.lookupButton(okButtonType);
            button.addEventFilter(ActionEvent.ANY, this::onApprove);
            ButtonBar.setButtonUniformSize(button, false);

            button = pane.lookupButton(refreshButtonType);
            button.addEventFilter(ActionEvent.ANY, this::onRefresh);

            initOwner(mainStage);
            initModality(Modality.APPLICATION_MODAL);
            setTitle("Справочен отчет");
            setDialogPane(pane);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @FXML
    private void initialize() {
        infoService.setOnSucceeded(this::onSucceeded);
        infoService.setOnFailed(this::onFailed);
        reportService.setOnSucceeded(this::onSucceeded);
        reportService.setOnFailed(this::onFailed);
        infoService.start();
    }

    private void onRefresh(ActionEvent actionEvent) {
        actionEvent.consume();
        infoService.start();
    }

    private void onApprove(ActionEvent actionEvent) {
        actionEvent.consume();
        reportService.start(false, articlesCheckBox.isSelected(), departmentsCheckBox.isSelected());
    }

    private void onSucceeded(WorkerStateEvent event) {
        if (event.getSource() == infoService) {
            Map<String,Object> map = infoService.getValue();
            dailyInfoController.setDate((LocalDateTime) map.get("date"));
            dailyInfoController.setCashAmount((BigDecimal) map.get("cashAmount"));
            dailyInfoController.setTotalAmount((BigDecimal) map.get("totalAmount"));
        }
        else if (event.getSource() == reportService) {
            String response = reportService.getValue();
            System.out.println(response);
            close();
        }
    }

    private void onFailed(WorkerStateEvent event) {
        showErrorMessage(event.getSource().getException().getLocalizedMessage());
    }

    private void showErrorMessage(String errorMessage) {
        Scene scene = getDialogPane().getScene();
        if (scene == null) {
            System.err.println(errorMessage);
            return;
        }
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.initOwner(scene.getWindow());
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.setTitle(getTitle());
        alert.setHeaderText(null);
        alert.setContentText(errorMessage);
        alert.getButtonTypes().setAll(new ButtonType("Затвори", ButtonBar.ButtonData.CANCEL_CLOSE));
        alert.show();
    }
}
