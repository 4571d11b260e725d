/*
 * Modal dialog for editing comment lines as one block of text. setComments joins a list with
 * newlines into the text area, and the result converter splits the text back into lines when OK is
 * pressed.
 */
package com.norbemex.poc.cancellation.dialog;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;
import javafx.stage.Modality;
import javafx.stage.Window;

public class CommentDialog extends Dialog<List<String>> {

    @FXML
    private TextArea commentTextArea;
    
    public CommentDialog(Window window){
        try{
            var loader = new FXMLLoader();
            loader.setLocation(getClass().getResource("/com/norbemex/poc/cancellation/dialog/dialogpane_comment.fxml"));
            loader.setController(this);
            DialogPane dialogPane = loader.load();
            
            initOwner(window);
            initModality(Modality.APPLICATION_MODAL);
            setTitle("Коментарни редове");
            setDialogPane(dialogPane);
            setOnShown(e -> Platform.runLater(() -> commentTextArea.requestFocus()));
            // Any button other than OK gives null, so showAndWait yields an empty Optional, and
            // blank text gives an empty list. The -1 limit keeps empty lines, trailing ones
            // included, so "a\n\nb\n" becomes ["a", "", "b", ""].
            setResultConverter((button) -> {
                if(button.getButtonData() != ButtonBar.ButtonData.OK_DONE){
                    return null;
                }
                var text = commentTextArea.textProperty().getValueSafe();
                if(text.isBlank()){
                    return List.of();
                }
                return Arrays.asList(text.split("\n", -1));
            });
        }catch(IOException e){
            throw new RuntimeException(e);
        }
    }
    
    /**
     * A null list leaves the current text as it is; any other list replaces it.
     */
    public void setComments(List<String> comments){
        if(comments == null){
            return;
        }
        var sb = new StringBuilder();
        comments.forEach((comment) -> {
            if(sb.length() != 0){
                sb.append('\n');
            }
            sb.append(comment);
        });
        commentTextArea.setText(sb.toString());
    }
}
