/*
 * Modal dialog for creating or editing an Article, with its pane and fields loaded from FXML and
 * this object as controller. setArticle copies an existing article into the fields through a
 * property listener. On OK the result converter writes the fields back into that same article, or
 * into a new one when none was set. Text formatters and an OK-disabling binding keep quantity and
 * price parseable as BigDecimal.
 */
package com.norbemex.poc.cancellation.dialog;

import com.norbemex.poc.cancellation.model.Article;
import com.norbemex.poc.cancellation.model.Tax;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.stage.Modality;
import javafx.stage.Window;
import javafx.util.StringConverter;

public class ArticleDialog extends Dialog<Article>
{

    /**
     * Both formats use '.' as decimal separator whatever the default locale, matching what the
     * text formatters accept; a quantity of 1 shows as "1.000" and a price of 2.5 as "2.50".
     */
    private static final DecimalFormat QTY_FORMAT;
    private static final DecimalFormat PRICE_FORMAT;
    static {
        QTY_FORMAT = new DecimalFormat("0.000");
        PRICE_FORMAT = new DecimalFormat("0.00");
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        QTY_FORMAT.setDecimalFormatSymbols(dfs);
        PRICE_FORMAT.setDecimalFormatSymbols(dfs);
    }

    @FXML
    private TextField qtyTextField;

    @FXML
    private TextField nameTextField;

    @FXML
    private TextField priceTextField;

    @FXML
    private ComboBox<Tax> taxComboBox;

    @FXML
    private TextArea commentTextArea;

    @FXML
    private ButtonType okButtonType;

    private ObjectProperty<Article> article = new SimpleObjectProperty<>();

    public ArticleDialog(Window owner)
    {
        super();

        try {
            FXMLLoader fxmlLoader = new FXMLLoader();
            fxmlLoader.setLocation(getClass().getResource("/com/norbemex/poc/cancellation/dialog/dialogpane_article.fxml"));
            fxmlLoader.setController(this);
            DialogPane dialogPane = fxmlLoader.load();

            // OK stays disabled until quantity and price each hold a digit, the name is non-blank
            // and a tax is chosen. The formatters accept "-" or "." on their own, and the digit
            // check keeps such text from reaching new BigDecimal in the result converter.
            dialogPane.lookupButton(okButtonType).disableProperty().bind(
                    Bindings.createBooleanBinding(() -> !qtyTextField.textProperty().getValueSafe().matches(".*\\d.*"), qtyTextField.textProperty())
                            .or(Bindings.createBooleanBinding(() -> nameTextField.textProperty().getValueSafe().isBlank(), nameTextField.textProperty()))
                            .or(Bindings.createBooleanBinding(() -> !priceTextField.textProperty().getValueSafe().matches(".*\\d.*"), priceTextField.textProperty())
                            .or(Bindings.isNull(taxComboBox.valueProperty()))));

            initOwner(owner);
            initModality(Modality.APPLICATION_MODAL);
            setTitle("Артикул");
            setDialogPane(dialogPane);

            // The focus request is queued with runLater so it runs after the show handling
            // completes.
            setOnShown(evt -> Platform.runLater(() -> nameTextField.requestFocus()));

            setResultConverter(btn -> {
                // Only an OK_DONE button yields an article, and any other button yields null. An
                // article given to setArticle is modified in place, not copied.
                if (btn.getButtonData() == ButtonBar.ButtonData.OK_DONE) {
                    Article article = this.article.getValue();
                    if(article == null) {
                        article = new Article();
                    }
                    article.setName(nameTextField.textProperty().getValueSafe().trim());
                    article.setQty(new BigDecimal(qtyTextField.textProperty().getValueSafe().trim()));
                    article.setPrice(new BigDecimal(priceTextField.textProperty().getValueSafe().trim()));
                    article.setTax(taxComboBox.getValue());
                    // Comments are replaced, not merged. Splitting with limit -1 keeps empty
                    // lines, so "a\n\nb" gives "a", "", "b", while blank text leaves the list
                    // empty.
                    article.getComments().clear();
                    String comments = commentTextArea.textProperty().getValueSafe();
                    if(!comments.isBlank()) {
                        article.getComments().addAll(Arrays.asList(comments.split("\n", -1)));
                    }
                    return article;
                }
                return null;
            });

        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    @FXML
    private void initialize()
    {
        // Runs when setArticle passes an article other than the current value and refills every
        // field. Comments are joined with '\n', the inverse of the split in the result converter.
        article.addListener((o,ov,nv) -> {
            qtyTextField.setText(QTY_FORMAT.format(nv.getQty()));
            nameTextField.setText(nv.getName());
            priceTextField.setText(PRICE_FORMAT.format(nv.getPrice()));
            taxComboBox.getSelectionModel().select(nv.getTax());
            StringBuilder comments = new StringBuilder();
            nv.getComments().forEach(c -> {
                if(comments.length()!=0) comments.append('\n');
                comments.append(c);
            });
            commentTextArea.setText(comments.toString());
        });

        // Tax B is preselected for new articles; an article set later replaces the choice.
        taxComboBox.getSelectionModel().select(Tax.B);
        taxComboBox.setConverter(new StringConverter<>() {

            @Override
            public String toString(Tax tax)
            {
                return tax!=null ? tax.getLabel() : null;
            }

            @Override
            public Tax fromString(String s)
            {
                // Maps a label back to the Tax carrying that exact label.
                return Arrays.stream(Tax.values()).filter(t -> Objects.equals(t.getLabel(), s)).findAny().get();
            }
        });
        taxComboBox.setCellFactory(param -> new ListCell<>() {

            @Override
            protected void updateItem(Tax item, boolean empty)
            {
                super.updateItem(item, empty);
                if (item != null && !empty) {
                    setText(item.getLabel());
                } else {
                    setText("");
                }
            }

        });

        // comma is accepted as decimal separator and replaced by a dot
        qtyTextField.setTextFormatter(new TextFormatter<String>(c -> {
                // Each edit turns commas into dots. The whole resulting text must then be an
                // optional minus, up to 8 digits, an optional dot and up to 3 decimals, or the
                // edit is dropped. Typing "12,5" gives "12.5", while a fourth decimal is refused.
                c.setText(c.getText().replaceAll(",", "."));
                if(c.getControlNewText().matches("-?\\d{0,8}\\.?\\d{0,3}")) {
                    return c;
                } else {
                    return null;
                }
        }));
        priceTextField.setTextFormatter(new TextFormatter<String>(c -> {
                // Same rule as quantity, but with at most 2 decimals.
                c.setText(c.getText().replaceAll(",", "."));
                if(c.getControlNewText().matches("-?\\d{0,8}\\.?\\d{0,2}")) {
                    return c;
                } else {
                    return null;
                }
        }));
        // Default quantity of 1; this text also passes through the filter installed above, and
        // "1.000" fits its pattern.
        qtyTextField.setText(QTY_FORMAT.format(BigDecimal.ONE));
    }

    public void setArticle(Article article)
    {
        // Replacing the value triggers the listener from initialize, which refills the fields;
        // passing the article already set changes nothing.
        this.article.set(article);
    }

}
