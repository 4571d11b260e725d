/*
 * Holds the data of one document as set by callers: identifiers, time, UNP, free-text lines,
 * articles, reason, total and invoice. getUNP filters the stored UNP through a format check.
 * parseFreeText passes the text, the articles and the comments list to the configured parser.
 * compareWith matches two documents on time, fmin and total only.
 */
package com.norbemex.poc.cancellation.model;

import com.norbemex.poc.cancellation.device.tools.FreeTextParser;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

public class Document {

    /**
     * Two uppercase letters, six digits, a hyphen, four letters or digits, a hyphen and seven
     * digits: AB123456-x9Z0-0000001 matches, ab123456-x9Z0-0000001 does not.
     */
    private static final Pattern UNP_PATTERN = Pattern.compile("[A-Z]{2}\\d{6}\\-[A-Za-z0-9]{4}\\-\\d{7}");

    private final Integer id;
    private String fdin;
    private String fmin;
    private LocalDateTime dateTime;
    private String unp;
    private List<String> text;
    private List<Article> articles;
    private Reason reason;
    private BigDecimal total;
    private Invoice invoice;

    /**
     * There is no setter, so getComments always returns this same list, which is the one
     * parseFreeText hands to the parser.
     */
    private List<String> comments = new LinkedList<>();

    /**
     * An anonymous FreeTextParser with an empty body, so parsing uses FreeTextParser's own parse
     * until setParser replaces it.
     */
    private FreeTextParser parser = new FreeTextParser() { }; // Default parser

    public Document(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public String getFdin() {
        return fdin;
    }

    public void setFdin(String fdin) {
        this.fdin = fdin;
    }

    public String getFmin() {
        return fmin;
    }

    public void setFmin(String fmin) {
        this.fmin = fmin;
    }

    public LocalDateTime getDateTime() {
        return dateTime;
    }

    public void setDateTime(LocalDateTime dateTime) {
        this.dateTime = dateTime;
    }

    /**
     * matches() needs the whole string to fit, so a valid UNP with surrounding spaces also yields
     * null.
     */
    public String getUNP() {
        // Return unp only if it follows specified pattern
        if(unp != null && UNP_PATTERN.matcher(unp).matches()) {
            return unp;
        }
        return null;
    }

    public void setUNP(String unp) {
        this.unp = unp;
    }

    public List<String> getText() {
        return text;
    }

    public void setText(List<String> text) {
        this.text = text;
    }

    public List<Article> getArticles() {
        return articles;
    }

    public void setArticles(List<Article> articles) {
        this.articles = articles;
    }

    public Reason getReason() {
        return reason;
    }

    public void setReason(Reason reason) {
        this.reason = reason;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    public Invoice getInvoice() {
        return invoice;
    }

    public void setInvoice(Invoice invoice) {
        this.invoice = invoice;
    }

    public List<String> getComments() {
        return comments;
    }

    public FreeTextParser getParser() {
        return parser;
    }

    public void setParser(FreeTextParser parser) {
        this.parser = parser;
    }

    public void parseFreeText() {
        // A parser cleared with setParser(null) turns parsing into a no-op.
        if(parser == null) {
            return;
        }
        parser.parse(text, articles, comments);
    }

    /**
     * This document's dateTime, fmin and total must be non-null, as must the other document's
     * total. BigDecimal.compareTo ignores scale, so totals 12.5 and 12.50 count as equal.
     */
    public boolean compareWith(Document document) {
        if(document == null) {
            return false;
        }
        if(document == this) {
            return true;
        }
        if(dateTime.compareTo(document.dateTime) != 0) {
            return false;
        }
        if(!fmin.equals(document.fmin)) { // TODO compare fdin too ?
            return false;
        }
        if(total.compareTo(document.total) != 0) {
            return false;
        }
        return true; // TODO other props ? (articles, mwst)
    }

}
