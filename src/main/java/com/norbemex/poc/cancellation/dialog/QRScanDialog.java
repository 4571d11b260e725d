package com.norbemex.poc.cancellation.dialog;

import com.norbemex.poc.cancellation.model.Document;
import com.norbemex.poc.cancellation.model.Reason;
import com.norbemex.poc.cancellation.model.ScanDocument;
import com.norbemex.poc.cancellation.service.CancelService;
import com.norbemex.poc.cancellation.service.ReadNoteService;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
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
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Window;
import javafx.util.StringConverter;

public class QRScanDialog extends Dialog<ButtonType>
{
    public static final Pattern QR_CODE_1 = Pattern.compile("^\\D?(?<fmin>\\d{8}).(?<document>\\d{6,7}).(?<year>\\d{4}).(?<month>\\d{2}).(?<day>\\d{2}).(?<hour>\\d{2}).(?<minute>\\d{2}).(?<second>\\d{2}).(?<total>\\d+\\.?\\d{0,2})\\D?$");
    public static final Pattern QR_CODE_2 = Pattern.compile("^\\D?(?<fmin>\\d{8})0042(?<document>\\d{6,7})0042(?<year>\\d{4}).(?<month>\\d{2}).(?<day>\\d{2})0042(?<hour>\\d{2}).(?<minute>\\d{2}).(?<second>\\d{2})0042(?<total>\\d+=\\d{0,2})\\D?$");

    private static final DateTimeFormatter SHOW_DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
    private static final DecimalFormat SHOW_TOTAL_FORMAT;
    private static final BigDecimal MULTIPLY = new BigDecimal("100.0");

    static {
        SHOW_TOTAL_FORMAT = new DecimalFormat("0.00");
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        SHOW_TOTAL_FORMAT.setDecimalFormatSymbols(symbols);
    }

    // Controls ----------------------------------------------------------------

    @FXML
    private ComboBox<Reason> reasonComboBox;
    @FXML
    private TextField fminTextField;
    @FXML
    private TextField documentTextField;
    @FXML
    private TextField dateTimeTextField;
    @FXML
    private TextField totalTextField;

    @FXML
    private ButtonType cancelNoteButtonType;
    @FXML
    private ButtonType creditNoteButtonType;
    @FXML
    private ButtonType closeButtonType;

    // Java --------------------------------------------------------------------

    private long lastTime;
    private AnimationTimer timer;

    private ObjectProperty<Document> note = new SimpleObjectProperty<>();
    private BooleanProperty scan = new SimpleBooleanProperty();
    private BooleanProperty ready = new SimpleBooleanProperty();

    private StringBuilder builder = new StringBuilder();
    private CancelService cancelService = new CancelService();
    private ReadNoteService readNoteService = new ReadNoteService();

    public QRScanDialog(Window mainStage) {
        try
        {
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(getClass().getResource("/com/norbemex/poc/cancellation/dialog/dialogpane_qr_scan.fxml"));
            loader.setController(this);

            DialogPane pane = loader.load();
            pane.getHeader().disableProperty().bind(cancelService.runningProperty().or(readNoteService.runningProperty()));
            pane.getContent().disableProperty().bind(cancelService.runningProperty().or(readNoteService.runningProperty()));
            pane.addEventFilter(KeyEvent.KEY_PRESSED, this::onKeyPressEvent);

            Node button = pane.lookupButton(cancelNoteButtonType);
            button.addEventFilter(ActionEvent.ANY, this::onCancelNote);
            button.disableProperty().bind(ready.not().or(cancelService.runningProperty()).or(readNoteService.runningProperty()));
            button = pane.lookupButton(creditNoteButtonType);
            button.addEventFilter(ActionEvent.ANY, this::onCancelInvoice);
            button.disableProperty().bind(ready.not().or(cancelService.runningProperty()).or(readNoteService.runningProperty()));

            button = pane.lookupButton(closeButtonType);
            ButtonBar.setButtonUniformSize(button, false);

            initOwner(mainStage);
            initModality(Modality.APPLICATION_MODAL);
            setTitle("Смарт сторниране");
            setDialogPane(pane);
            setOnCloseRequest(event -> {
                if (timer != null) {
                    timer.stop();
                }
            });
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @FXML
    private void initialize() {
        cancelService.setOnScheduled(this::onScheduled);
        cancelService.setOnSucceeded(this::onSucceeded);
        cancelService.setOnCancelled(this::onCancelled);
        cancelService.setOnFailed(this::onFailed);

        readNoteService.setOnScheduled(this::onScheduled);
        readNoteService.setOnSucceeded(this::onSucceeded);
        readNoteService.setOnCancelled(this::onCancelled);
        readNoteService.setOnFailed(this::onFailed);

        reasonComboBox.getItems().setAll(Reason.values());
        reasonComboBox.setCellFactory(view -> new ListCell<Reason>() {
            @Override
            protected void updateItem(Reason item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null && !empty) {
                    setText(item.getLabel());
                }
                else {
                    setText("");
                }
            }
        });
        reasonComboBox.setConverter(new StringConverter<Reason>() {
            @Override
            public Reason fromString(String string) { return null; }

            @Override
            public String toString(Reason object) {
                return object != null ? object.getLabel() : "";
            }
        });

        fminTextField.setTextFormatter(new TextFormatter<String>(change -> {
            if (change.getControlNewText().matches("\\d{0,8}")) {
                return change;
            }
            return null;
        }));
        documentTextField.setTextFormatter(new TextFormatter<String>(change -> {
            if (change.getControlNewText().matches("\\d{0,7}")) {
                return change;
            }
            return null;
        }));
        dateTimeTextField.setTextFormatter(new TextFormatter<String>(change -> {
            if (change.getControlNewText().matches("\\d{0,2}\\-?\\d{0,2}\\-?\\d{0,4} ?\\d{0,2}\\:?\\d{0,2}\\:?\\d{0,2}")) {
                return change;
            }
            return null;
        }));
        totalTextField.setTextFormatter(new TextFormatter<String>(change -> {
            change.setText(change.getText().replaceAll(",", "."));

            if (change.getControlNewText().matches("\\d{0,8}\\.?\\d{0,2}")) {
                return change;
            }
            return null;
        }));

        ready.bind(Bindings.isNotNull(reasonComboBox.valueProperty()).and(scan));

        note.addListener((observable, oldValue, newValue) -> {
            fminTextField.setText(newValue != null ? newValue.getFmin() : null);
            documentTextField.setText(newValue != null ? newValue.getId().toString() : null);
            dateTimeTextField.setText(newValue != null ? newValue.getDateTime().format(SHOW_DATE_TIME_FORMATTER) : null);
            totalTextField.setText(newValue != null ? SHOW_TOTAL_FORMAT.format(newValue.getTotal()) : null);
            scan.setValue(newValue != null);

            Platform.runLater(() -> {
                reasonComboBox.getSelectionModel().clearSelection();
                reasonComboBox.requestFocus();
            });
        });

        timer = new AnimationTimer() {
            private long timeout;
            {
                try {
                    timeout = Long.valueOf(System.getProperty("qrcode.scan.timeout", "500"));
                }
                catch (Exception e) {
                    System.err.println(e.getLocalizedMessage());
                    timeout = 500L;
                }
            }

            @Override
            public void handle(long now) {
                long inactivity = (now - lastTime) / 1_000_000;
                if (inactivity > timeout && builder.length() > 0) {
                    builder.setLength(0);
                    System.out.println("Reset scan buffer after " + inactivity + "ms idle");
                }
            }
        };
        timer.start();
    }

    private void onScheduled(WorkerStateEvent event) {
    }

    private void onSucceeded(WorkerStateEvent event) {
        if (event.getSource() instanceof CancelService) {
            // Cancel succeeded, close the dialog
            close();
            return;
        }
        else if (event.getSource() instanceof ReadNoteService) {
            ReadNoteService readNoteService = (ReadNoteService) event.getSource();
            Document document = readNoteService.getValue();
            try {
                fminTextField.setText(document.getFmin());
                documentTextField.setText(document.getId().toString());
                dateTimeTextField.setText(document.getDateTime().format(SHOW_DATE_TIME_FORMATTER));
                totalTextField.setText(SHOW_TOTAL_FORMAT.format(document.getTotal()));
                note.setValue(document);
            }
            catch (Exception e) {
                System.err.println(e.getLocalizedMessage());
            }
        }
    }

    private void onCancelled(WorkerStateEvent event) {
        if (event.getSource() instanceof CancelService) {
            // Show the matching form for the document.
            CancelService cancelService = (CancelService) event.getSource();
            ScanDocument scanDocument = (ScanDocument) cancelService.getDocument();
            if (scanDocument.isInvoice()) {
                showCreditNoteDialog(scanDocument);
            }
            else {
                showCancelNoteDialog(scanDocument);
            }
        }
    }

    private void onFailed(WorkerStateEvent event) {
        note.setValue(null);
        showErrorMessage(event.getSource().getException().getLocalizedMessage());
        Platform.runLater(() -> reasonComboBox.requestFocus());
    }

    private void showCancelNoteDialog(Document document) {
        CancelNoteDialog dialog = new CancelNoteDialog(getDialogPane().getScene().getWindow());
        dialog.setReason(document.getReason());
        dialog.setDate(document.getDateTime());
        dialog.setFmin(document.getFmin());
        dialog.setDocument(document.getId());
        dialog.setTotal(document.getTotal());
        dialog.showAndWait().ifPresent(result -> {
            if (result.getButtonData() != ButtonBar.ButtonData.OK_DONE) {
                return;
            }
            // The user approved the operation, close the dialog ...
            close();
        });
    }

    private void showCreditNoteDialog(Document document) {
        CancelInvoiceDialog dialog = new CancelInvoiceDialog(getDialogPane().getScene().getWindow());
        dialog.setReason(document.getReason());
        dialog.setDate(document.getDateTime());
        dialog.setFmin(document.getFmin());
        dialog.setDocument(document.getId());
        dialog.setTotal(document.getTotal());
        dialog.showAndWait().ifPresent(result -> {
            if (result.getButtonData() != ButtonBar.ButtonData.OK_DONE) {
                return;
            }
            // The user approved the operation, close the dialog ...
            close();
        });
    }

    public boolean isScan() {
        return scan.get();
    }

    public ReadOnlyBooleanProperty scanProperty() {
        return scan;
    }

    // Keyboard events ---------------------------------------------------------

    @FXML
    private void onKeyPressEvent(KeyEvent keyEvent) {
        this.lastTime = System.nanoTime();
        if (keyEvent.getCode() == KeyCode.ESCAPE && builder.length() == 0) {
            return;
        }
        keyEvent.consume();

        switch (keyEvent.getCode()) {
            case ENTER:
                if (builder.length() == 0) {
                    return;
                }
                String scanned = builder.toString();
                builder.setLength(0);

                String code = scanned.replaceAll(";", ":").replaceAll(",", ".");
                Document document = null;
                Matcher matcher = QR_CODE_1.matcher(code);
                Matcher matcher2 = QR_CODE_2.matcher(code);
                if (matcher.matches()) {
                    System.out.println("Scan QR Code: " + code + " [OK]");
                    LocalDateTime dateTime = LocalDateTime.of(
                        Integer.valueOf(matcher.group("year")),
                        Integer.valueOf(matcher.group("month")),
                        Integer.valueOf(matcher.group("day")),
                        Integer.valueOf(matcher.group("hour")),
                        Integer.valueOf(matcher.group("minute")),
                        Integer.valueOf(matcher.group("second"))
                    );
                    BigDecimal total = new BigDecimal(matcher.group("total"));
                    document = new Document(Integer.valueOf(matcher.group("document")));
                    document.setFmin(matcher.group("fmin"));
                    document.setDateTime(dateTime);
                    document.setTotal(total);
                }
                else if (matcher2.matches()) {
                    System.out.println("Scan QR Code: " + code + " [OK]");
                    LocalDateTime dateTime = LocalDateTime.of(
                        Integer.valueOf(matcher2.group("year")),
                        Integer.valueOf(matcher2.group("month")),
                        Integer.valueOf(matcher2.group("day")),
                        Integer.valueOf(matcher2.group("hour")),
                        Integer.valueOf(matcher2.group("minute")),
                        Integer.valueOf(matcher2.group("second"))
                    );
                    BigDecimal total = new BigDecimal(matcher2.group("total").replaceAll("=", "."));
                    document = new Document(Integer.valueOf(matcher2.group("document")));
                    document.setFmin(matcher2.group("fmin"));
                    document.setDateTime(dateTime);
                    document.setTotal(total);
                }
                else {
                    System.err.println("Scan QR Code: " + code + " [Error]");
                    Platform.runLater(() -> {
                        Label label = new Label("Сканиран QR Code");
                        TextArea textArea = new TextArea(code);
                        textArea.setEditable(false);
                        VBox vbox = new VBox();
                        vbox.setSpacing(5.0);
                        vbox.getChildren().addAll(label, textArea);
                        showErrorMessage("Грешка при сканиране.\nСканирания QR Code не е разпознат.", vbox);
                    });
                }
                note.setValue(document);
                break;
            case ESCAPE:
                builder.setLength(0);
                note.setValue(null);
                break;
            default:
                builder.append(keyEvent.getText());
                note.setValue(null);
                break;
        }
    }

    // Button Events -----------------------------------------------------------

    @FXML
    private void onCashIn(ActionEvent actionEvent) {
        CashAmountDialog cashAmountDialog = new CashAmountDialog(getDialogPane().getScene().getWindow());
        cashAmountDialog.show();
    }

    @FXML
    private void onCancelNote(ActionEvent actionEvent)
    {
        actionEvent.consume();

        Document document = new ScanDocument(Integer.valueOf(documentTextField.textProperty().getValueSafe()), false);
        document.setReason(reasonComboBox.getValue());
        document.setDateTime(LocalDateTime.parse(dateTimeTextField.textProperty().getValueSafe(), SHOW_DATE_TIME_FORMATTER));
        document.setFmin(fminTextField.textProperty().getValueSafe());
        document.setTotal(new BigDecimal(totalTextField.textProperty().getValueSafe()));

        cancelService.start(document);
    }

    @FXML
    private void onCancelInvoice(ActionEvent actionEvent)
    {
        actionEvent.consume();

        Document document = new ScanDocument(Integer.valueOf(documentTextField.textProperty().getValueSafe()), true);
        document.setReason(reasonComboBox.getValue());
        document.setDateTime(LocalDateTime.parse(dateTimeTextField.textProperty().getValueSafe(), SHOW_DATE_TIME_FORMATTER));
        document.setFmin(fminTextField.textProperty().getValueSafe());
        document.setTotal(new BigDecimal(totalTextField.textProperty().getValueSafe()));

        cancelService.start(document);
    }

    @FXML
    private void onFind(ActionEvent actionEvent)
    {
        InputDocumentDialog inputDocumentDialog = new InputDocumentDialog(getDialogPane().getScene().getWindow());
        if (!documentTextField.textProperty().isEmpty().getValue()) {
            inputDocumentDialog.setDocumentId(Integer.valueOf(documentTextField.textProperty().getValueSafe()));
        }
        inputDocumentDialog.showAndWait().ifPresent(documentId -> readNoteService.start(documentId));
    }

    private void showErrorMessage(String errorMessage) {
        this.showErrorMessage(errorMessage, null);
    }

    private void showErrorMessage(String errorMessage, Node node) {
        Scene scene = getDialogPane().getScene();
        if (scene == null) {
            System.err.println(errorMessage);
            return;
        }
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.initOwner(scene.getWindow());
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.setTitle("Сканиране на QR Code");
        alert.setHeaderText(null);
        alert.setContentText(errorMessage);
        if (node != null) {
            alert.getDialogPane().setExpandableContent(node);
        }
        alert.getButtonTypes().setAll(new ButtonType("Затвори", ButtonBar.ButtonData.CANCEL_CLOSE));
        alert.show();
    }
}
