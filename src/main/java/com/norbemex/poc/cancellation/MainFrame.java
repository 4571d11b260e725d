/*
 * Controller for the main window, built by FXMLLoader from the main-frame FXML. After injection,
 * initialize subscribes to the shared LicenseManager so the license flag tracks whether any
 * license exists, reads the debug flag and fills the device labels from the application
 * properties. The launcher then calls setMainStage, which every dialog handler and onExit need as
 * owner and target. Dialogs that act on the device bind their pane's disabled state to the inverse
 * of the license flag, so they lock and unlock live as licenses come and go.
 */
package com.norbemex.poc.cancellation;

import com.norbemex.poc.cancellation.dialog.AboutDialog;
import com.norbemex.poc.cancellation.dialog.CancelInvoiceDialog;
import com.norbemex.poc.cancellation.dialog.CancelNoteDialog;
import com.norbemex.poc.cancellation.dialog.CashAmountDialog;
import com.norbemex.poc.cancellation.dialog.CloseNoteDialog;
import com.norbemex.poc.cancellation.dialog.DailyReportDialog;
import com.norbemex.poc.cancellation.dialog.DebugDialog;
import com.norbemex.poc.cancellation.dialog.DevicePropertiesDialog;
import com.norbemex.poc.cancellation.dialog.LicenseDialog;
import com.norbemex.poc.cancellation.dialog.PeriodicReportDialog;
import com.norbemex.poc.cancellation.dialog.QRScanDialog;
import com.norbemex.poc.cancellation.dialog.ReferenceReportDialog;
import com.norbemex.poc.security.LicenseManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * Main window frame.
 *
 */
public class MainFrame {
  /**
   * Decimal format.
   */
  private static final DecimalFormat DECIMAL_FORMAT;
  static {
    // The "0.00" pattern always prints two decimals, so 3.5 formats as "3.50"; the separator is
    // forced to '.' while the other symbols still come from the default format locale, which main
    // sets to Bulgarian.
    DECIMAL_FORMAT = new DecimalFormat("0.00");
    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
    symbols.setDecimalSeparator('.');
    DECIMAL_FORMAT.setDecimalFormatSymbols(symbols);
  }

  /**
   * Main stage.
   */
  private Stage mainStage;
  /**
   * The loader fills these fields from matching fx:id values before initialize runs, and updateUI
   * dereferences them, so each must exist in the FXML.
   */
  @FXML
  private Label manufacturerLabel;
  @FXML
  private Label modelLabel;
  @FXML
  private Label interfaceLabel;
  @FXML
  private Label interfaceNameLabel;
  @FXML
  private Label interfacePropertyLabel;

  /**
   * License property.
   */
  private BooleanProperty license = new SimpleBooleanProperty();
  /**
   * Debug property.
   */
  private BooleanProperty debug = new SimpleBooleanProperty(false);
  /**
   * About property.
   */
  private StringProperty about = new SimpleStringProperty(String.format("За %s %s ...", Cancellacion.APP_NAME, Cancellacion.APP_VERSION));
  /**
   * Action listener.
   */
  private LicenseManager.ActionListener actionListener = manager -> license.setValue(manager.getLicenses().size() != 0);

  /**
   * Initialisation method.
   */
  @FXML
  private void initialize() {
    // Registering alone would only react to later changes, so the listener is also called once by
    // hand. For example, with zero licenses the flag becomes false at once and license-bound panes
    // start disabled.
    LicenseManager.getInstance().addActionListener(actionListener);
    actionListener.actionPerformed(LicenseManager.getInstance());
    // Boolean.valueOf gives true only for "true" in any letter case: an absent property gives
    // false, and -Ddebug=1 also gives false.
    debug.setValue(Boolean.valueOf(System.getProperty("debug")));
    updateUI();
  }

  /**
   * Update UI labels.
   */
  private void updateUI() {
    // Missing keys yield null, which leaves these labels showing empty text.
    manufacturerLabel.setText(Cancellacion.getProperty("manufacturer"));
    modelLabel.setText(Cancellacion.getProperty("model"));
    String interfaceName = Cancellacion.getProperty("interface");
    // With no interface chosen, the interface labels keep whatever they showed before.
    if (interfaceName == null) {
      return;
    }
    // Lower-casing makes "RS232" and "Rs232" both match; any value other than rs232 or ethernet
    // leaves the three interface labels unchanged.
    switch (interfaceName.toLowerCase()) {
      case "rs232":
        interfaceLabel.setText("RS232");
        interfaceNameLabel.setText(Cancellacion.getProperty("serialport"));
        interfacePropertyLabel.setText(Cancellacion.getProperty("baudrate"));
        break;
      case "ethernet":
        interfaceLabel.setText("Ethernet");
        interfaceNameLabel.setText(Cancellacion.getProperty("ip"));
        interfacePropertyLabel.setText(Cancellacion.getProperty("port"));
        break;
    }
  }

  /**
   * Install the main stage.
   * @param mainStage Main stage.
   */
  public void setMainStage(Stage mainStage) {
    this.mainStage = mainStage;
    // setOnCloseRequest replaces any earlier handler of this kind; the launcher's handlers added
    // with addEventHandler still run. Removing the listener stops the manager from updating this
    // controller after the window closes.
    this.mainStage.setOnCloseRequest(e -> LicenseManager.getInstance().removeActionListener(actionListener));
  }

  /**
   * Get state of license.
   * @return State of licence.
   */
  public boolean isLicense() {
    return license.get();
  }

  /**
   * Get license property.
   * @return License property.
   */
  public ReadOnlyBooleanProperty licenseProperty() {
    // Typed as read-only so callers can observe or bind to the flag without a setter.
    return license;
  }

  /**
   * Get debug state.
   * @return Debug state.
   */
  public boolean isDebug() {
    return debug.get();
  }

  /**
   * Get debug property.
   * @return Debug property.
   */
  public ReadOnlyBooleanProperty debugProperty() {
    return debug;
  }

  /**
   * Get about text.
   * @return About text.
   */
  public String getAbout() {
    return about.get();
  }

  /**
   * Get about property.
   * @return About property.
   */
  public ReadOnlyStringProperty aboutProperty() {
    return about;
  }

  /**
   * Show device properties dialog.
   * @param event Action event.
   */
  @FXML
  private void showDeviceDialog(ActionEvent event) {
    DevicePropertiesDialog dialog = new DevicePropertiesDialog(mainStage);
    // While no license exists, the whole pane, its buttons included, stays disabled.
    dialog.getDialogPane().disableProperty().bind(license.not());
    dialog.showAndWait().ifPresent(response -> {
      // Only OK_DONE refreshes the labels; cancelling or closing any other way leaves them as they
      // were.
      if (response.getButtonData() != ButtonBar.ButtonData.OK_DONE) {
        return;
      }
      updateUI();
    });
  }

  /**
   * Show daily report dialog.
   */
  @FXML
  private void showDailyReportDialog(ActionEvent event) {
    // The report, license, about and debug dialogs are not bound to the license flag, so they stay
    // usable with no license.
    new DailyReportDialog(mainStage).show();
  }

  /**
   * Show report dialog.
   */
  @FXML
  private void showReportDialog(ActionEvent event) {
    new ReferenceReportDialog(mainStage).show();
  }

  /**
   * Show periodic report dialog.
   */
  @FXML
  private void showPeriodicReportDialog(ActionEvent event) {
    new PeriodicReportDialog(mainStage).show();
  }

  /**
   * Show cancel note dialog.
   */
  @FXML
  private void showCancelNodeDialog(ActionEvent event) {
    CancelNoteDialog dialog = new CancelNoteDialog(mainStage);
    dialog.getDialogPane().disableProperty().bind(license.not());
    dialog.show();
  }

  /**
   * Show credit note dialog.
   */
  @FXML
  private void showCreditNoteDialog(ActionEvent event) {
    CancelInvoiceDialog dialog = new CancelInvoiceDialog(mainStage);
    dialog.getDialogPane().disableProperty().bind(license.not());
    dialog.show();
  }

  /**
   * Show invalidation dialog.
   */
  @FXML
  private void showInvalidationDialog(ActionEvent event) {
    CloseNoteDialog dialog = new CloseNoteDialog(mainStage);
    dialog.getDialogPane().disableProperty().bind(license.not());
    dialog.show();
  }

  /**
   * Show scan dialog.
   */
  @FXML
  private void showScanDialog(ActionEvent event) {
    QRScanDialog dialog = new QRScanDialog(mainStage);
    dialog.getDialogPane().disableProperty().bind(license.not());
    dialog.show();
  }

  /**
   * Show input amount dialog.
   */
  @FXML
  private void showInputAmountDialog(ActionEvent event) {
    CashAmountDialog dialog = new CashAmountDialog(mainStage);
    dialog.getDialogPane().disableProperty().bind(license.not());
    dialog.show();
  }

  /**
   * Show output amount dialog.
   */
  @FXML
  private void showOutputAmountDialog(ActionEvent event) {
    CashAmountDialog dialog = new CashAmountDialog(mainStage);
    dialog.getDialogPane().disableProperty().bind(license.not());
    // This is the same dialog class as the input amount dialog, switched into negative mode.
    dialog.setNegative(true);
    dialog.show();
  }

  /**
   * Show license dialog.
   */
  @FXML
  private void showLicenseDialog(ActionEvent event) {
    new LicenseDialog(mainStage).show();
  }

  /**
   * Show about dialog.
   */
  @FXML
  private void showAboutDialog(ActionEvent event) {
    new AboutDialog(mainStage).show();
  }

  /**
   * Show debug dialog.
   */
  @FXML
  private void showDebugDialog(ActionEvent event) {
    new DebugDialog(mainStage).show();
  }

  /**
   * Request closing of the main stage.
   * @param event Action event.
   */
  @FXML
  private void onExit(ActionEvent event) {
    // Firing a close request instead of hiding the stage runs the same handlers as the window's
    // close button: listener removal here and executor shutdown in the launcher.
    mainStage.fireEvent(new WindowEvent(mainStage, WindowEvent.WINDOW_CLOSE_REQUEST));
  }

}
