/*
 * Modal dialog whose pane is loaded from FXML with this object as controller, with a header
 * showing the application name and version. Company, address and contacts are held as string
 * properties with read-only accessors. Its home-page action does no navigation itself but fires a
 * HostServiceEvent at the owner window for a handler there.
 */
package com.norbemex.poc.cancellation.dialog;

import com.norbemex.poc.cancellation.Cancellacion;
import com.norbemex.poc.cancellation.event.HostServiceEvent;

import java.io.IOException;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.stage.Modality;
import javafx.stage.Window;

public class AboutDialog extends Dialog<ButtonType>
{

    /**
     * Fixed initial values that no method of the class changes; the accessors below hand them out
     * typed as read-only.
     */
    private StringProperty company = new SimpleStringProperty("\"Примерна фирма\"");
    private StringProperty address = new SimpleStringProperty("ул.\"Примерна\" 1");
    private StringProperty contacts = new SimpleStringProperty("(+000 0) 000 00 00, (+000 0) 000 00 01");

    public AboutDialog(Window owner)
    {
        super();

        try {
            FXMLLoader fxmlLoader = new FXMLLoader();
            fxmlLoader.setLocation(getClass().getResource("/com/norbemex/poc/cancellation/dialog/dialogpane_about.fxml"));
            // Must precede load() so the loader injects into and calls back on this instance,
            // which wires handlers such as openHomePage.
            fxmlLoader.setController(this);
            DialogPane dialogPane = fxmlLoader.load();

            // The owner set here is also the target that openHomePage fires its event at.
            initOwner(owner);
            initModality(Modality.APPLICATION_MODAL);
            setTitle("За програмата");
            setDialogPane(dialogPane);
            setHeaderText(String.format("NorbeMex - %s версия %s", Cancellacion.APP_NAME, Cancellacion.APP_VERSION));

        } catch (IOException ex) {
            // Wraps the checked load failure so callers of the constructor need not handle
            // IOException.
            throw new RuntimeException(ex);        }
    }

    @FXML
    private void initialize()
    {
    }

    /**
     * Company property getter
     *
     * @return Company value
     */
    public String getCompany()
    {
        return company.get();
    }

    /**
     * Company property accessor
     *
     * @return Company property
     */
    public ReadOnlyStringProperty companyProperty()
    {
        return company;
    }

    /**
     * Address property getter
     *
     * @return Address value
     */
    public String getAddress()
    {
        return address.get();
    }

    /**
     * Address property accessor
     *
     * @return Address property
     */
    public ReadOnlyStringProperty addressProperty()
    {
        return address;
    }

    /**
     * Contacts property getter
     *
     * @return Contacts value
     */
    public String getContacts()
    {
        return contacts.get();
    }

    /**
     * Contacts property accessor
     *
     * @return Contacts property
     */
    public ReadOnlyStringProperty contactsProperty()
    {
        return contacts;
    }

    /**
     * The event goes to the owner window, not the dialog, so it reaches handlers registered there.
     */
    @FXML
    private void openHomePage(ActionEvent evt)
    {
        Event.fireEvent(getOwner(), new HostServiceEvent(HostServiceEvent.OPEN_HOME_PAGE));
    }


}
