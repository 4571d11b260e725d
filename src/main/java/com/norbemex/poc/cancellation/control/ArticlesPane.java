/*
 * Shows an editable table of articles with a running money total and a separate list of comment
 * lines, as an FXML-loaded VBox that is its own controller. Rows come in through setArticles or
 * the dialogs and go out through getArticles. Adding or removing rows recomputes the total through
 * a list listener, and that total drives the label. Editing changes the selected article in place,
 * so updateArticle redraws the table and recomputes the total itself. Insert, F2, Delete,
 * double-click and FXML-wired handlers all lead to the same three edit methods.
 */
package com.norbemex.poc.cancellation.control;

import com.norbemex.poc.cancellation.dialog.ArticleDialog;
import com.norbemex.poc.cancellation.dialog.CommentDialog;
import com.norbemex.poc.cancellation.model.Article;
import com.norbemex.poc.cancellation.model.Tax;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collection;
import java.util.List;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

public class ArticlesPane extends VBox {

    /**
     * Quantities show three decimals, prices and totals two; DecimalFormat rounds half-even by
     * default, so a BigDecimal 2.345 shows as "2.34" in a price cell.
     */
    private static final DecimalFormat QTY_DECIMAL_FORMAT = new DecimalFormat("0.000");
    private static final DecimalFormat PRICE_DECIMAL_FORMAT = new DecimalFormat("0.00");

    static {
        // Both formats share symbols whose decimal separator is forced to '.', so the output does
        // not switch to a comma under locales that use one.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        QTY_DECIMAL_FORMAT.setDecimalFormatSymbols(symbols);
        PRICE_DECIMAL_FORMAT.setDecimalFormatSymbols(symbols);
    }

    @FXML
    private TableView<Article> tableView;

    @FXML
    private TableColumn<Article, String> nameTableColumn;

    @FXML
    private TableColumn<Article, BigDecimal> qtyTableColumn;

    @FXML
    private TableColumn<Article, BigDecimal> priceTableColumn;

    @FXML
    private TableColumn<Article, BigDecimal> totalTableColumn;

    @FXML
    private TableColumn<Article, Tax> taxTableColumn;

    @FXML
    private Label totalLabel;

    /**
     * Bound in initialize to whether the table has a selected row, and exposed only read-only.
     */
    private BooleanProperty selected = new SimpleBooleanProperty();

    /**
     * Sum of getTotal over all rows; it stays null until the item list first changes, and the
     * label shows 0.00 for null.
     */
    private ObjectProperty<BigDecimal> total = new SimpleObjectProperty<>();
    /**
     * May hold null, in which case getComments returns an empty list.
     */
    private ObjectProperty<List<String>> comments = new SimpleObjectProperty<>();

    public ArticlesPane() {
        try {
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(getClass().getResource("/com/norbemex/poc/cancellation/control/articles_pane.fxml"));
            loader.setController(this);
            loader.setRoot(this);
            loader.load();
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    @FXML
    private void initialize() {
        // Each cell value is a new property holding the getter's value at that moment, so later
        // changes to an Article are not seen until the table is refreshed.
        nameTableColumn.setCellValueFactory(features -> new SimpleStringProperty(features.getValue().getName()));
        qtyTableColumn.setCellValueFactory(features -> new SimpleObjectProperty<>(features.getValue().getQty()));
        priceTableColumn.setCellValueFactory(features -> new SimpleObjectProperty<>(features.getValue().getPrice()));
        totalTableColumn.setCellValueFactory(features -> new SimpleObjectProperty<>(features.getValue().getTotal()));
        taxTableColumn.setCellValueFactory(features -> new SimpleObjectProperty<>(features.getValue().getTax()));

        // Right-aligned cells that blank out empty rows and null values; super.updateItem runs
        // first so the cell's empty and item state is set before the text.
        qtyTableColumn.setCellFactory(column -> new TableCell<>() {
            {
                setAlignment(Pos.TOP_RIGHT);
            }

            @Override
            protected void updateItem(BigDecimal decimal, boolean empty) {
                super.updateItem(decimal, empty);

                if (decimal != null && !empty) {
                    setText(QTY_DECIMAL_FORMAT.format(decimal));
                } else {
                    setText("");
                }
            }
        });
        priceTableColumn.setCellFactory(column -> new TableCell<>() {
            {
                setAlignment(Pos.TOP_RIGHT);
            }

            @Override
            protected void updateItem(BigDecimal decimal, boolean empty) {
                super.updateItem(decimal, empty);

                if (decimal != null && !empty) {
                    setText(PRICE_DECIMAL_FORMAT.format(decimal));
                } else {
                    setText("");
                }
            }
        });
        // The total column reuses the price factory, so totals also get two decimals; each call of
        // the factory still builds a fresh cell.
        totalTableColumn.setCellFactory(priceTableColumn.getCellFactory());
        taxTableColumn.setCellFactory(column -> new TableCell<>() {
            {
                setAlignment(Pos.TOP_RIGHT);
            }

            @Override
            protected void updateItem(Tax tax, boolean empty) {
                super.updateItem(tax, empty);

                if (tax != null && !empty) {
                    setText(tax.getLabel());
                } else {
                    setText("");
                }
            }
        });

        // A double-click goes to updateArticle, which does nothing when no row is selected.
        tableView.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {
                updateArticle(new ActionEvent(event.getSource(), event.getTarget()));
            }
        });

        // Runs on any add, remove, clear or setAll and sums every row's total from zero; for
        // example rows totalling 10.00 and 2.50 set total to 12.50, and an empty list sets it to
        // 0.
        tableView.getItems().addListener((Observable observable) -> {
            if (observable instanceof ObservableList<?> list) {
                BigDecimal decimal = list.stream().map(Article.class::cast)
                        .map(Article::getTotal)
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                total.setValue(decimal);
            }
        });

        selected.bind(Bindings.isNotNull(tableView.getSelectionModel().selectedItemProperty()));

        // Reformats whenever total changes, turning null into 0.00.
        totalLabel.textProperty().bind(Bindings.createStringBinding(() -> PRICE_DECIMAL_FORMAT.format(total.getValue() != null ? total.getValue() : BigDecimal.ZERO), total));

        // An event filter on the pane sees key presses before the focused child handles them;
        // other keys pass through untouched.
        addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            switch (event.getCode()) {
                case INSERT:
                    insertArticle(new ActionEvent(event.getSource(), event.getTarget()));
                    break;
                case F2:
                    updateArticle(new ActionEvent(event.getSource(), event.getTarget()));
                    break;
                case DELETE:
                    deleteArticle(new ActionEvent(event.getSource(), event.getTarget()));
                    break;
            }
        });
    }

    public boolean isSelected() {
        return selected.get();
    }

    public ReadOnlyBooleanProperty selectedProperty() {
        return selected;
    }

    public void clearArticles() {
        tableView.getItems().clear();
    }

    /**
     * A null collection clears the table instead of failing.
     */
    public void setArticles(Collection<? extends Article> articles) {
        if (articles != null) {
            tableView.getItems().setAll(articles);
        } else {
            tableView.getItems().clear();
        }
    }

    /**
     * Returns an unmodifiable copy, so later edits in the table do not change the returned list.
     */
    public List<Article> getArticles() {
        return List.copyOf(tableView.getItems());
    }

    /**
     * Returns an empty list when no comments are set, otherwise an unmodifiable copy.
     */
    public List<String> getComments() {
        if (comments.getValue() == null) {
            return List.of();
        }
        return List.copyOf(comments.getValue());
    }

    /**
     * Stores the given list reference without copying; null is allowed.
     */
    public void setComments(List<String> comments) {
        this.comments.set(comments);
    }

    /**
     * The dialog's result is appended to the end of the rows, which fires the total listener;
     * cancelling leaves the list as it was.
     */
    @FXML
    private void insertArticle(ActionEvent event) {
        new ArticleDialog(getScene().getWindow())
                .showAndWait()
                .ifPresent(tableView.getItems()::add);
    }

    /**
     * The dialog edits the selected instance and its returned article is not put into the list, so
     * refresh and a recomputed total are what make the edit visible, because changing an item in
     * place fires no list event.
     */
    @FXML
    private void updateArticle(ActionEvent event) {
        Article selectedItem = tableView.getSelectionModel().getSelectedItem();
        if (selectedItem == null) {
            return;
        }

        ArticleDialog dialog = new ArticleDialog(getScene().getWindow());
        dialog.setArticle(selectedItem);
        dialog.showAndWait().ifPresent(article -> {
            tableView.refresh();
            BigDecimal decimal = tableView.getItems().stream()
                    .map(Article::getTotal)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            total.setValue(decimal);
        });
    }

    /**
     * Removes the selected row only after the user confirms; No or closing the dialog keeps it,
     * and a removal updates the total through the list listener.
     */
    @FXML
    private void deleteArticle(ActionEvent event) {
        Article selectedItem = tableView.getSelectionModel().getSelectedItem();
        if (selectedItem == null) {
            return;
        }

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initOwner(getScene().getWindow());
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.setTitle("Изтриване");
        alert.setHeaderText(selectedItem.getName());
        alert.setContentText("Избрания артикул ще бъде изтрит.\nЖелаете ли да продължите?");
        ButtonType yesButton = new ButtonType("Да", ButtonBar.ButtonData.YES);
        ButtonType noButton = new ButtonType("Не", ButtonBar.ButtonData.NO);
        alert.getButtonTypes().setAll(yesButton, noButton);

        alert.showAndWait().ifPresent(response -> {
            // Compares by identity with the Yes button instance built above.
            if (response != yesButton) {
                return;
            }
            tableView.getItems().remove(selectedItem);
        });
    }

    /**
     * The dialog starts from the current list, which may be null, and its result replaces the
     * whole list.
     */
    @FXML
    private void onComments(ActionEvent event) {
        CommentDialog dialog = new CommentDialog(getScene().getWindow());
        dialog.setComments(comments.get());
        dialog.showAndWait().ifPresent(value -> comments.setValue(value));
    }

}
