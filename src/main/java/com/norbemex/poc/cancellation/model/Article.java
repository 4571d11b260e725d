/*
 * Holds one receipt line: a name, a unit price, a quantity, a Tax and a list of free-text
 * comments, with getTotal giving the amount for the line.
 */
package com.norbemex.poc.cancellation.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedList;
import java.util.List;

public class Article {

    private String name;
    private BigDecimal price;
    private BigDecimal qty;
    private Tax tax;

    /**
     * This list is created once and never replaced, so callers add comments through the list that
     * getComments returns.
     */
    private final List<String> comments = new LinkedList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public Tax getTax() {
        return tax;
    }

    public void setTax(Tax tax) {
        this.tax = tax;
    }

    public List<String> getComments() {
        return comments;
    }

    /**
     * Needs both price and qty to be set, or it throws a NullPointerException; for example 2.345 ×
     * 1.5 = 3.5175, which rounds half-up to 3.52.
     */
    public BigDecimal getTotal() {
        return price.multiply(qty).setScale(2, RoundingMode.HALF_UP);
    }

}
