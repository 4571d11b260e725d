/*
 * Shows the note text of one document in a non-modal, resizable window placed against its owner's
 * right edge, with a print button. The pane is loaded from FXML with this object as controller, so
 * initialize wires the ReadNoteService callbacks during construction. A caller sets the document
 * id and calls readNote. On success the service's Document lines fill the text area, and on
 * failure an error alert appears. The pane stays disabled while no id is set or a read runs.
 */
package com.norbemex.poc.cancellation.dialog;

import com.norbemex.poc.cancellation.model.Document;
import com.norbemex.poc.cancellation.service.ReadNoteService;

import java.io.IOException;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;
import javafx.stage.Modality;
import javafx.stage.Window;

public class ShowNoteDialog extends Dialog<ButtonType> {
  private static final String DEFAULT_TITLE = "Контролна лента";

  @FXML private TextArea textArea;

  @FXML private ButtonType printButtonType;

  /**
   * A null id keeps the pane disabled and the title at its default.
   */
  private ObjectProperty<Integer> document = new SimpleObjectProperty<>();

  private ReadNoteService service = new ReadNoteService();

  /**
   * Constructor for the <code>ShowNoteDialog</code>.
   *
   * @param owner Owner window.
   */
  public ShowNoteDialog(Window owner) {
    super();

    try {
      FXMLLoader fxmlLoader = new FXMLLoader();
      fxmlLoader.setLocation(getClass().getResource("/com/norbemex/poc/cancellation/dialog/dialogpane_show_note.fxml"));
      // Makes this object the controller, so the @FXML fields, including the print button type,
      // are injected and initialize runs inside load().
      fxmlLoader.setController(this);
      DialogPane dialogPane = fxmlLoader.load();

      // Disabled with no document id or during a read, so no button can be used until the service
      // finishes.
      dialogPane.disableProperty().bind(Bindings.isNull(document).or(service.runningProperty()));

      // Consuming the action in a filter keeps the dialog open when print is pressed, since a
      // dialog button's action otherwise closes it.
      dialogPane.lookupButton(printButtonType).addEventFilter(ActionEvent.ANY, this::onPrint);

      initOwner(owner);
      initModality(Modality.NONE);
      setResizable(true);
      setX(owner.getX() + owner.getWidth());
      setY(owner.getY());
      setHeight(owner.getHeight());
      setTitle(DEFAULT_TITLE);

      setDialogPane(dialogPane);

      // Reapplies the owner's height once shown, in case showing resized the window to the pane's
      // own size.
      setOnShown(evt -> setHeight(owner.getHeight()));
      // Forwards the window's close request to the dialog's onCloseRequest handler, which must
      // therefore be set before the window can be closed.
      dialogPane.getScene().getWindow().setOnCloseRequest(evt -> {
        getOnCloseRequest().handle(new DialogEvent(this, DialogEvent.DIALOG_CLOSE_REQUEST));
      });
    } catch (IOException io) {
      throw new RuntimeException(io);
    }
  }

  @FXML
  private void initialize () {
    service.setOnScheduled(this::onScheduled);
    service.setOnSucceeded(this::onSucceeded);
    service.setOnFailed(this::onFailed);

    document.addListener((o, ov, nv) -> {
      // Pads the id to seven digits, e.g. 42 gives 0000042 ahead of the default title.
      setTitle(
          nv != null
            ? String.format("Документ %07d - %s", nv, DEFAULT_TITLE)
            : DEFAULT_TITLE);
    });
  }

  public Integer getDocument() {
    return document.get();
  }

  public ObjectProperty<Integer> documentProperty() {
    return document;
  }

  public void setDocument(Integer document) {
    this.document.set(document);
  }

  private void onScheduled(WorkerStateEvent workerStateEvent) {
  }

  private void onSucceeded(WorkerStateEvent workerStateEvent) {
    // A null result leaves the text area as it was.
    Document document = ((ReadNoteService) workerStateEvent.getSource()).getValue();

    if (document != null) {
      showNote(document.getText());
    }
  }

  private void onFailed(WorkerStateEvent workerStateEvent) {
    Throwable throwable = workerStateEvent.getSource().getException();

    Scene scene = getDialogPane().getScene();

    // With no scene there is no window to own an alert, so the message only goes to standard
    // error.
    if (scene == null) {
      System.err.println(throwable.getLocalizedMessage());
    } else {
      Alert alert = new Alert(Alert.AlertType.ERROR);
      alert.initOwner(scene.getWindow());
      alert.initModality(Modality.APPLICATION_MODAL);
      alert.setTitle("Грешка");
      alert.setHeaderText(null);
      alert.setContentText(throwable.getLocalizedMessage());
      alert.getButtonTypes().setAll(
          new ButtonType("Затвори", ButtonBar.ButtonData.CANCEL_CLOSE)
      );
      alert.show();
    }
  }

  /**
   * Starts the service reading the note of the given document.
   *
   * @param documentId Document id.
   */
  public void readNote(Integer documentId) {
    // Ids of zero or below start no read.
    if (documentId > 0)
      service.start(documentId);
  }

  /**
   * Transfers a list of {@link String} contents to the {@link TextArea}.
   *
   * @param note List of {@link String}.
   */
  public void showNote(List<String> note) {
    textArea.clear();

    if (note == null || note.isEmpty()) {
      return;
    }

    StringBuilder content = new StringBuilder();
    // Every line, the last one included, gets a trailing newline, e.g. ["A", "B"] becomes
    // "A\nB\n".
    note.stream().map(s -> s + "\n").forEach(content::append);
    textArea.setText(content.toString());
  }

  private void onPrint(ActionEvent actionEvent) {
    actionEvent.consume();
    // Prints by the id currently set, not by the last note read.
    service.print(document.getValue());
  }
}
