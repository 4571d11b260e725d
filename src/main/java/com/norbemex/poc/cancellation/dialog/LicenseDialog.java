/*
 * Lists the currently valid licenses as labels and keeps the list up to date while the dialog is
 * open. The FXML pane is loaded with this object as controller, and initialize() fills the list
 * and registers a listener with the LicenseManager singleton; the listener is removed again when
 * the dialog is asked to close. Files dragged onto the dialog are copied into the license folder,
 * and the open-directory button asks the owner window, through a HostServiceEvent, to open that
 * folder.
 */
package com.norbemex.poc.cancellation.dialog;

import com.norbemex.poc.cancellation.Cancellacion;
import com.norbemex.poc.cancellation.event.HostServiceEvent;
import com.norbemex.poc.security.LicenseManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Window;

public class LicenseDialog extends Dialog<ButtonType>
{
    @FXML private VBox vBox;

    @FXML private ButtonType openDirectoryButtonType;
    @FXML private ButtonType closeButtonType;

    /**
     * Rebuilds the label list from the manager on each notification; runLater moves the work onto
     * the JavaFX application thread, where scene graph changes belong.
     */
    private LicenseManager.ActionListener actionListener = manager -> Platform.runLater(() -> {
        vBox.getChildren().clear();
        manager.getLicenses().stream().map(Label::new).forEach(vBox.getChildren()::add);
    });

    public LicenseDialog(Window owner)
    {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader();
            fxmlLoader.setLocation(getClass().getResource("/com/norbemex/poc/cancellation/dialog/dialogpane_license.fxml"));
            fxmlLoader.setController(this);
            DialogPane dialogPane = fxmlLoader.load();
            // The filter handles the button itself, so the dialog does not close when it is
            // pressed.
            dialogPane.lookupButton(openDirectoryButtonType).addEventFilter(ActionEvent.ANY, this::openDirectory);
            ButtonBar.setButtonUniformSize(dialogPane.lookupButton(closeButtonType), false);

            initOwner(owner);
            initModality(Modality.APPLICATION_MODAL);
            setDialogPane(dialogPane);
            setTitle("Валидни лицензи");
            // Unregisters the listener on close so the manager stops updating a dialog that is
            // gone.
            setOnCloseRequest(event -> LicenseManager.getInstance().removeActionListener(actionListener));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @FXML
    private void initialize()
    {
        // Shows the licenses known now; later changes arrive through the listener registered just
        // below.
        LicenseManager.getInstance().getLicenses().stream().map(Label::new).forEach(vBox.getChildren()::add);

        LicenseManager.getInstance().addActionListener(actionListener);
    }

    @FXML
    private void onDragOver(DragEvent event)
    {
        Dragboard db = event.getDragboard();
        // Offers only a copy transfer, and only when the drag carries files.
        if (db.hasFiles()) {
            event.acceptTransferModes(TransferMode.COPY);
        }
    }

    @FXML
    private void onDragDropped(DragEvent event)
    {
        Dragboard db = event.getDragboard();
        if (db.hasFiles() && db.getTransferModes().contains(TransferMode.COPY)) {
            for (File file : db.getFiles()) {
                try {
                    // Copies each file under its own name, replacing a file of the same name
                    // already in the license folder.
                    Files.copy(file.toPath(), Cancellacion.LICENSE_FOLDER.resolve(file.getName()), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    e.printStackTrace();
                    // The first failed copy marks the drop incomplete and stops, while files
                    // copied before it stay in the folder.
                    event.setDropCompleted(false);
                    return;
                }
            }
            event.setDropCompleted(true);
        }
    }

    private void openDirectory(ActionEvent actionEvent)
    {
        actionEvent.consume();
        // The dialog does not open the folder itself; it fires the request on its owner window for
        // a handler there to act on.
        Event.fireEvent(getOwner(), new HostServiceEvent(HostServiceEvent.OPEN_LICENSE_FOLDER));
    }
}
