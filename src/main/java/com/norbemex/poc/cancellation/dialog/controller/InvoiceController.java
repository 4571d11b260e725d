/*
 * Backs an invoice form: invoice number, client type, EIK, optional VAT number, and the client's
 * names and address. Text formatters veto any edit that breaks a field's character rules. While
 * the VAT checkbox is selected, the VAT number is derived from the EIK as BG plus its first nine
 * digits. The ready property combines the field checks. getInvoice builds a new Invoice and Client
 * from the fields, while setInvoice and clearInvoice load or reset them.
 */
package com.norbemex.poc.cancellation.dialog.controller;

import com.norbemex.poc.cancellation.model.Client;
import com.norbemex.poc.cancellation.model.Invoice;

import java.math.BigInteger;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.util.StringConverter;

public class InvoiceController {
  @FXML private TextField invoiceTextField;

  @FXML private ComboBox<Client.Type> typeComboBox;

  @FXML private TextField eikTextField;

  @FXML private TextField vatTextField;

  @FXML private CheckBox vatCheckBox;

  @FXML private TextField sellerTextField;

  @FXML private TextField receiverTextField;

  @FXML private TextField buyerTextField;

  @FXML private TextArea addressTextArea;

  /**
   * Bound in initialize and exposed read-only, so callers cannot set it.
   */
  private BooleanProperty ready = new SimpleBooleanProperty();

  @FXML
  private void initialize() {
    typeComboBox.getItems().setAll(Client.Type.values());
    typeComboBox.setCellFactory(param -> new ListCell<Client.Type>() {
      @Override
      protected void updateItem(Client.Type item, boolean empty) {
        super.updateItem(item, empty);

        if (item == null || empty) {
          setText("");
        } else {
          setText(item.getLabel());
        }
      }
    });
    typeComboBox.setConverter(new StringConverter<Client.Type> () {
      @Override
      public String toString(Client.Type object) {
        // Displays the type's label in the button area. A null value shows as empty.
        return object != null ? object.getLabel() : "";
      }

      @Override
      public Client.Type fromString(String string) {
        return null;
      }
    });

    // Returning null rejects the change, so the field only ever holds up to 13 digits.
    eikTextField.setTextFormatter(new TextFormatter<String>(
        change -> change.getControlNewText().matches("\\d{0,13}")
            ? change
            : null
    ));

    vatTextField.setTextFormatter(new TextFormatter<String>(
        change -> {
          // Upper-cases typed or pasted text before the check, so "bg123" is accepted as "BG123".
          change.setText(change.getText().toUpperCase());

          return change.getControlNewText().matches("[A-Z0-9]{0,14}")
              ? change
              : null;
        }
    ));

    invoiceTextField.setTextFormatter(new TextFormatter<String>(
        change -> change.getControlNewText().matches("\\d{0,10}")
            ? change
            : null
    ));

    eikTextField.textProperty().addListener((o, ov, nv) -> {
      if (!vatCheckBox.isSelected()) {
        return;
      }

      if (nv == null || nv.isBlank()) {
        vatTextField.clear();
        return;
      }

      // Only the first nine EIK digits go into the VAT number, e.g. EIK 1234567890123 gives
      // BG123456789.
      if (nv.length() > 9) {
        vatTextField.setText("BG" + nv.substring(0, 9));
      } else {
        vatTextField.setText("BG" + nv);
      }
    });

    // Checking the box derives the VAT number from the current EIK by the same rule. Unchecking
    // clears it.
    vatCheckBox.selectedProperty().addListener((o, ov, nv) -> {
      if (nv) {
        String eik = eikTextField.textProperty().getValueSafe();

        if (eik.isBlank()) {
          vatTextField.clear();
        } else {
          if (eik.length() > 9) {
            eik = eik.substring(0, 9);
          }

          vatTextField.setText("BG" + eik);
        }
      } else {
        vatTextField.clear();
      }
    });

    // Selected before the binding below, so the form starts with a non-null type.
    typeComboBox.getSelectionModel().selectFirst();

    // Ready needs a type, an EIK of 9 to 13 digits and an invoice number of 1 to 10 digits. A VAT
    // number of 10 to 14 letters or digits is needed only when VAT is checked, and a derived BG
    // plus nine digits (11 characters) meets that.
    ready.bind(
        Bindings.isNotNull(typeComboBox.valueProperty())
          .and(Bindings.createBooleanBinding(
              () -> eikTextField.textProperty().getValueSafe().matches("\\d{9,13}"),
              eikTextField.textProperty()
          ))
          .and(
              vatCheckBox.selectedProperty().not().or(Bindings.createBooleanBinding(
                  () -> vatTextField.textProperty().getValueSafe().matches("[A-Z0-9]{10,14}"),
                  vatTextField.textProperty()
              ))
          )
          .and(Bindings.createBooleanBinding(
              () -> invoiceTextField.textProperty().getValueSafe().matches("\\d{1,10}"),
              invoiceTextField.textProperty()
          ))
    );
  }

  public boolean isReady() {
    return ready.get();
  }

  public ReadOnlyBooleanProperty readyProperty() {
    return ready;
  }

  public void setInvoiceId(BigInteger invoiceId) {
    // Zero-pads to ten digits, e.g. 42 becomes 0000000042.
    invoiceTextField.setText(String.format("%010d", invoiceId));
  }

  public void setEik(String eik) {
    eikTextField.setText(eik);
  }

  public String getEik() {
    return eikTextField.textProperty().getValueSafe();
  }

  public int getEikType() {
    // Returns the position in Client.Type.values(), or -1 when nothing is selected.
    return typeComboBox.getSelectionModel().getSelectedIndex();
  }

  /**
   * Call only when ready, because an empty invoice field makes the BigInteger constructor throw
   * NumberFormatException. Names and address are trimmed, while EIK and VAT are taken as they
   * stand.
   */
  public Invoice getInvoice() {
    Client client = new Client();
    client.setType(typeComboBox.getValue());
    client.setEik(eikTextField.textProperty().getValueSafe());
    client.setVat(vatTextField.textProperty().getValueSafe());
    client.setSellerName(sellerTextField.textProperty().getValueSafe().trim());
    client.setReceiverName(receiverTextField.textProperty().getValueSafe().trim());
    client.setBuyerName(buyerTextField.textProperty().getValueSafe().trim());
    client.setAddress(addressTextArea.textProperty().getValueSafe().trim());

    Invoice invoice = new Invoice();
    invoice.setId(new BigInteger(invoiceTextField.textProperty().getValueSafe()));
    invoice.setClient(client);

    return invoice;
  }

  public void setInvoice(Invoice invoice) {
    if (invoice == null) {
      return;
    }

    invoiceTextField.setText(String.format("%010d", invoice.getId()));

    Client client = invoice.getClient();

    if (client != null) {
      typeComboBox.setValue(client.getType());
      // The EIK is set first and the VAT text after the checkbox, so the stored VAT number
      // overrides whatever the listeners derive from the EIK.
      eikTextField.setText(client.getEik());
      vatCheckBox.setSelected(client.isVat());
      vatTextField.setText(client.getVat());
      sellerTextField.setText(client.getSellerName());
      receiverTextField.setText(client.getReceiverName());
      buyerTextField.setText(client.getBuyerName());
      // Address rows are joined with newlines, and outer whitespace is stripped.
      addressTextArea.setText(String.join("\n", client.getAddressRows()).strip());
    }
  }

  public void clearInvoice() {
    invoiceTextField.clear();
    typeComboBox.getSelectionModel().selectFirst();
    eikTextField.clear();
    vatTextField.clear();
    vatCheckBox.setSelected(false);
    sellerTextField.clear();
    receiverTextField.clear();
    buyerTextField.clear();
    addressTextArea.clear();
  }
}
