/*
 * A button whose content comes from an FXML layout loaded in its constructor, with the button as
 * both root and controller. It holds two text lines and an image as JavaFX properties with
 * matching getters and setters. Nothing in this class reads these properties, so any display of
 * them has to come from the loaded layout.
 */
package com.norbemex.poc.cancellation.control;

import java.io.IOException;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.image.Image;

public class ToolBarButton extends Button {

    private StringProperty firstLine = new SimpleStringProperty();
    private StringProperty secondLine = new SimpleStringProperty();
    private ObjectProperty<Image> image = new SimpleObjectProperty<>();

    /**
     * A load failure becomes a RuntimeException, so the button cannot be created without its
     * layout.
     */
    public ToolBarButton() {
        try {
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(getClass().getResource("/com/norbemex/poc/cancellation/control/button_toolbar.fxml"));
            loader.setController(this);
            loader.setRoot(this);
            loader.load();
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    public String getFirstLine() {
        return firstLine.get();
    }

    public StringProperty firstLineProperty() {
        return firstLine;
    }

    public void setFirstLine(String firstLine) {
        this.firstLine.set(firstLine);
    }

    public String getSecondLine() {
        return secondLine.get();
    }

    public StringProperty secondLineProperty() {
        return secondLine;
    }

    public void setSecondLine(String secondLine) {
        this.secondLine.set(secondLine);
    }

    public Image getImage() {
        return image.get();
    }

    public ObjectProperty<Image> imageProperty() {
        return image;
    }

    public void setImage(Image image) {
        this.image.set(image);
    }

}
