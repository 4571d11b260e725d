/*
 * Edits and saves the fiscal device connection settings in a modal dialog, and can run a
 * communication test with the current values before saving. The constructor loads the FXML pane
 * with this object as controller, so the injected fields and initialize() are ready before the OK
 * button bindings are built. initialize() fills the lists, installs input filters and restores the
 * stored settings through getProperty. Clicking OK writes every field back through setProperty.
 * The Test button instead hands the current values to a TestService, whose success and failure
 * handlers report the outcome in alerts.
 */
package com.norbemex.poc.cancellation.dialog;

import com.fazecast.jSerialComm.SerialPort;
import com.norbemex.poc.cancellation.factory.DeviceFactory;
import com.norbemex.poc.cancellation.model.Manufacturer;
import com.norbemex.poc.cancellation.model.Model;
import com.norbemex.poc.cancellation.service.TestService;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.Properties;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListCell;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleGroup;
import javafx.stage.Modality;
import javafx.stage.Window;
import javafx.util.StringConverter;

import static com.norbemex.poc.cancellation.Cancellacion.getProperty;
import static com.norbemex.poc.cancellation.Cancellacion.setProperty;

public class DevicePropertiesDialog extends Dialog<ButtonType>
{
    @FXML private ComboBox<Manufacturer> manifacturerComboBox;
    @FXML private ComboBox<Model> modelComboBox;

    @FXML private ToggleGroup toggleGroup;

    @FXML private ComboBox<String> serialPortComboBox;
    @FXML private ComboBox<Integer> baudRateComboBox;

    @FXML private TextField ipAddressTextField;
    @FXML private Spinner<Integer> portSpinner;

    @FXML private Spinner<Integer> operatorSpinner;
    @FXML private TextField passwordTextField;

    @FXML private ButtonType okButtonType;
    @FXML private ButtonType testButtonType;

    /**
     * Runs the communication test; its running state disables the form content and both buttons.
     */
    private TestService service;

    public DevicePropertiesDialog(Window owner)
    {
        // Must exist before fxmlLoader.load(), because load() calls initialize(), which registers
        // handlers on this service.
        service = new TestService();

        try {
            FXMLLoader fxmlLoader = new FXMLLoader();
            fxmlLoader.setLocation(getClass().getResource("/com/norbemex/poc/cancellation/dialog/dialogpane_device_properties.fxml"));
            fxmlLoader.setController(this);
            DialogPane dialogPane = fxmlLoader.load();
            // Locks all inputs while a test runs so the values being tested cannot change.
            dialogPane.getContent().disableProperty().bind(service.runningProperty());

            Node okBtn = dialogPane.lookupButton(okButtonType);
            // OK stays disabled until manufacturer, model, operator, a non-blank password, an
            // interface and that interface's own fields are all set, and also while a test is
            // running.
            okBtn.disableProperty().bind(Bindings.isNull(manifacturerComboBox.valueProperty())
                    .or(Bindings.isNull(modelComboBox.valueProperty()))
                    .or(Bindings.isNull(operatorSpinner.valueProperty()))
                    .or(Bindings.createBooleanBinding(() -> passwordTextField.textProperty().getValueSafe().isBlank(), passwordTextField.textProperty()))
                    .or(Bindings.isNull(toggleGroup.selectedToggleProperty()))
                    .or(Bindings.createBooleanBinding(() ->
                    {
                        // The selected toggle's user data picks which fields are required: "rs232"
                        // needs a serial port and baud rate, "ethernet" needs a dotted address and
                        // a port; any other value keeps OK disabled.
                        switch (String.valueOf(toggleGroup.getSelectedToggle().getUserData())) {
                            case "rs232":
                                return serialPortComboBox.getValue() == null
                                        || baudRateComboBox.getValue() == null;
                            case "ethernet":
                                return !ipAddressTextField.textProperty().getValueSafe().matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")
                                        || portSpinner.getValue() == null;
                        }
                        // Listing the toggle and every interface field as dependencies makes the
                        // binding recompute whenever any of them changes.
                        return true;
                    }, toggleGroup.selectedToggleProperty(), serialPortComboBox.valueProperty(), baudRateComboBox.valueProperty(), ipAddressTextField.textProperty(), portSpinner.valueProperty()))
                    .or(service.runningProperty())
            );

            Node testBtn = dialogPane.lookupButton(testButtonType);
            // The filter consumes the action so the dialog stays open while the test runs.
            testBtn.addEventFilter(ActionEvent.ANY, this::onCommunicationTest);
            // Shares OK's condition, so a test can only start with a complete configuration and
            // never while one is already running.
            testBtn.disableProperty().bind(okBtn.disableProperty());
            ButtonBar.setButtonUniformSize(testBtn, false);

            initOwner(owner);
            initModality(Modality.APPLICATION_MODAL);
            setResizable(true);
            setTitle("Фискално устройство");
            setDialogPane(dialogPane);
            // Only the OK_DONE button persists the fields; any other button returns without
            // saving, so cancelling leaves the stored settings unchanged.
            setResultConverter(dialogButton -> {
                if (dialogButton.getButtonData() == ButtonBar.ButtonData.OK_DONE) {
                    setProperty("manufacturer", manifacturerComboBox.getValue() != null ? manifacturerComboBox.getValue().getName() : null);
                    setProperty("model", modelComboBox.getValue() != null ? modelComboBox.getValue().getName() : null);
                    // Stores the toggle's user data ("rs232" or "ethernet"), which initialize()
                    // later matches case-insensitively.
                    setProperty("interface", (String) toggleGroup.getSelectedToggle().getUserData());
                    setProperty("serialport", serialPortComboBox.getValue());
                    setProperty("baudrate", baudRateComboBox.getValue());
                    setProperty("ip", ipAddressTextField.textProperty().getValueSafe());
                    setProperty("port", portSpinner.getValue());
                    setProperty("operator_id", operatorSpinner.getValue());
                    setProperty("operator_password", passwordTextField.textProperty().getValueSafe());
                }
                return dialogButton;
            });
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @FXML
    private void initialize()
    {
        service.setOnScheduled(this::onScheduled);
        service.setOnSucceeded(this::onSucceeded);
        service.setOnFailed(this::onFailed);

        // Offers the system names of the serial ports present when the dialog opens, sorted
        // alphabetically.
        Arrays.stream(SerialPort.getCommPorts())
                .map(serialPort -> serialPort.getSystemPortName())
                .sorted()
                .forEach(serialPorts -> serialPortComboBox.getItems().add(serialPorts));

        final String interfaceName = getProperty("interface");
        if (interfaceName != null) {
            // Selects the toggle whose user data equals the stored interface, ignoring case; an
            // unknown value leaves no toggle selected.
            toggleGroup.getToggles().stream()
                    .filter(t -> Objects.equals(interfaceName.toLowerCase(), t.getUserData().toString().toLowerCase())).findAny()
                    .ifPresent(t -> t.setSelected(true));
        }

        manifacturerComboBox.getItems().setAll(DeviceFactory.getManufacturers());
        manifacturerComboBox.setConverter(new StringConverter<>()
        {
            @Override
            public String toString(Manufacturer object) {
                return object != null ? object.getName() : null;
            }

            @Override
            public Manufacturer fromString(String string) {
                // Converts typed text back to a manufacturer by exact name match against the
                // factory list.
                System.out.println("Manufacturer from string: " + string);
                if (string == null) {
                    return null;
                }
                return DeviceFactory.getManufacturers().stream()
                        .filter(m -> Objects.equals(m.getName(), string))
                        .findAny().get();
            }
        });
        manifacturerComboBox.setCellFactory(param -> new ListCell<>()
        {
            @Override
            protected void updateItem(Manufacturer item, boolean empty) {
                super.updateItem(item, empty);
                if (item == null || empty) {
                    setText("");
                } else {
                    setText(item.getName());
                }
            }
        });

        modelComboBox.setConverter(new StringConverter<>()
        {
            @Override
            public String toString(Model object) {
                return object != null ? object.getName() : null;
            }

            @Override
            public Model fromString(String string) {
                System.out.println("Model from string: " + string);
                return string != null ? new Model(string) : null;
            }
        });
        modelComboBox.setCellFactory(param -> new ListCell<>()
        {
            @Override
            protected void updateItem(Model item, boolean empty) {
                super.updateItem(item, empty);
                if (item == null || empty) {
                    setText("");
                } else {
                    setText(item.getName());
                }
            }
        });

        // Switching manufacturer clears the chosen model and replaces the model list with the new
        // manufacturer's models, or empties it when none is chosen.
        manifacturerComboBox.valueProperty().addListener((observable, oldValue, newValue) -> {
            modelComboBox.getSelectionModel().clearSelection();
            if (newValue != null) {
                modelComboBox.getItems().setAll(newValue.getModels());
            } else {
                modelComboBox.getItems().clear();
            }
        });
        // Called after the listener above is registered, so selecting the stored manufacturer also
        // fills the model list before selectModel runs.
        selectManufacturer();

        // Limits the operator editor to at most two digits; returning null rejects the keystroke.
        operatorSpinner.getEditor().setTextFormatter(new TextFormatter<>( change ->  {
            if (change.getControlNewText().matches("\\d{0,2}")) {
                return change;
            } else {
                return null;
            }
        }));

        // The password may only be up to eight digits.
        passwordTextField.setTextFormatter(new TextFormatter<>( change ->  {
            if (change.getControlNewText().matches("\\d{0,8}")) {
                return change;
            } else {
                return null;
            }
        }));

        ipAddressTextField.setTextFormatter(new TextFormatter<>( change ->  {
            // Turns commas into dots before the check, so typing "192,168" gives "192.168".
            change.setText(change.getText().replaceAll(",", "."));
            // Dots are optional in this pattern, so partial input such as "10.0." is accepted
            // while the user is still typing.
            if (change.getControlNewText().matches("\\d{0,3}\\.?\\d{0,3}\\.?\\d{0,3}\\.?\\d{0,3}")) {
                return change;
            } else {
                return null;
            }
        }));

        // Caps the port editor at five digits, e.g. 65535.
        portSpinner.getEditor().setTextFormatter(new TextFormatter<>( change ->  {
            if (change.getControlNewText().matches("\\d{0,5}")) {
                return change;
            } else {
                return null;
            }
        }));

        // Init fields with properties if exist
        try {
            // The first failing step ends this block, for example Integer.valueOf on a missing
            // "port" value, so every field after it keeps its default.
            Platform.runLater(() -> serialPortComboBox.getSelectionModel().select(getProperty("serialport")));
            // A stored baud rate string is parsed to Integer to match the combo's item type; no
            // stored value selects null.
            Platform.runLater(() -> baudRateComboBox.getSelectionModel().select(getProperty("baudrate") != null ? Integer.valueOf(getProperty("baudrate")) : null));
            ipAddressTextField.setText(getProperty("ip"));
            portSpinner.getValueFactory().setValue(Integer.valueOf(getProperty("port")));
            operatorSpinner.getValueFactory().setValue(Integer.valueOf(getProperty("operator_id")));
            passwordTextField.setText(getProperty("operator_password"));
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
        }
    }

    private void onFailed(WorkerStateEvent workerStateEvent)
    {
        // The error alert shows the message of the exception the test service failed with.
        Throwable throwable = workerStateEvent.getSource().getException();

        Alert alert = new Alert(Alert.AlertType.ERROR);
        // Owned by this dialog's window so the alert appears over it.
        alert.initOwner(getDialogPane().getScene().getWindow());
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.setTitle("Грешка");
        alert.setHeaderText(null);
        alert.setContentText(throwable.getLocalizedMessage());
        alert.getButtonTypes().setAll(new ButtonType("Затвори", ButtonBar.ButtonData.CANCEL_CLOSE));
        alert.show();

        // Deferred so focus returns to the form after the alert is shown.
        Platform.runLater(() -> manifacturerComboBox.requestFocus());
    }

    private void onSucceeded(WorkerStateEvent workerStateEvent)
    {
        // The service's String result becomes the header of the success alert.
        String result = ((TestService) workerStateEvent.getSource()).getValue();

        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.initOwner(getDialogPane().getScene().getWindow());
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.setTitle("Тест на комуникацията");
        alert.setHeaderText(result);
        alert.setContentText("Комуникацията с фискалното устройство е успешна.");
        alert.getButtonTypes().setAll(new ButtonType("Затвори", ButtonBar.ButtonData.CANCEL_CLOSE));
        alert.show();

        Platform.runLater(() -> manifacturerComboBox.requestFocus());
    }

    private void onScheduled(WorkerStateEvent workerStateEvent)
    {
    }

    private void selectManufacturer()
    {
        // Looks up the stored manufacturer name; selecting it fires the listener that loads its
        // models.
        var manufacturer = DeviceFactory.findByName(getProperty("manufacturer"));
        manifacturerComboBox.getSelectionModel().select(manufacturer);
        // Deferred so the model list filled by the manufacturer listener is in place before a
        // model is chosen from it.
        Platform.runLater(() -> selectModel(manufacturer));
    }

    private void selectModel(Manufacturer manufacturer)
    {
        // No manufacturer means there are no models to choose from, so the model selection is
        // cleared.
        if (manufacturer == null) {
            modelComboBox.getSelectionModel().clearSelection();
            return;
        }
        Model model = manufacturer.findByName(getProperty("model"));
        modelComboBox.getSelectionModel().select(model);
    }

    private void onCommunicationTest(ActionEvent event)
    {
        // Consuming the event stops the dialog from treating Test as a closing button.
        event.consume();

        // Builds a fresh Properties object from the unsaved inputs instead of the stored settings,
        // so the test runs on exactly what is on screen.
        Properties properties = new Properties();
        properties.setProperty("manufacturer", manifacturerComboBox.getValue() != null ? manifacturerComboBox.getValue().getName() : null);
        properties.setProperty("model", modelComboBox.getValue() != null ? modelComboBox.getValue().getName() : null);
        properties.setProperty("interface", (String) toggleGroup.getSelectedToggle().getUserData());
        // String.valueOf turns an empty serial port or baud rate into the text "null", as an
        // Ethernet setup has none.
        properties.setProperty("serialport", String.valueOf(serialPortComboBox.getValue()));
        properties.setProperty("baudrate", String.valueOf(baudRateComboBox.getValue()));
        properties.setProperty("ip", ipAddressTextField.textProperty().getValueSafe());
        properties.setProperty("port", String.valueOf(portSpinner.getValue()));
        properties.setProperty("operator_id", String.valueOf(operatorSpinner.getValue()));
        properties.setProperty("operator_password", passwordTextField.textProperty().getValueSafe());

        service.start(properties);
    }
}
