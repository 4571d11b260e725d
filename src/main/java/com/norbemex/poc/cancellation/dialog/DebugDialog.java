/*
 * Builds a resizable, application-modal dialog from its FXML pane, with this class as controller
 * and no result handling of its own.
 */
package com.norbemex.poc.cancellation.dialog;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.stage.Modality;
import javafx.stage.Window;

public class DebugDialog extends Dialog<ButtonType> {
    
    public DebugDialog(Window window){
        try{
            var loader = new FXMLLoader();
            loader.setLocation(getClass().getResource("/com/norbemex/poc/cancellation/dialog/dialog_pane_debug.fxml"));
            loader.setController(this);
            DialogPane dialogPane = loader.load();
            
            initOwner(window);
            initModality(Modality.APPLICATION_MODAL);
            setResizable(true);
            setTitle("Отстраняване на грешки");
            setDialogPane(dialogPane);
        }catch(IOException e){
            // A load failure becomes unchecked, so the constructor fails instead of returning a
            // dialog without a pane.
            throw new RuntimeException(e);
        }
    }

    /**
     * FXMLLoader calls this after injection when it loads with this controller; there is nothing
     * here to set up.
     */
    @FXML
    private void initialize(){
    }
}
