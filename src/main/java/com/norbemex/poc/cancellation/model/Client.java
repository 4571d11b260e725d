/*
 * Describes the client named on an invoice: the kind of identifier (Type, BULSTAT by default), the
 * identifier itself, an optional VAT number, the seller, receiver and buyer names, and an address
 * that may span several lines.
 */
package com.norbemex.poc.cancellation.model;

import java.util.Arrays;

public class Client {

    public static enum Type {
        BULSTAT("БУЛСТАТ"),
        EGN("ЕГН"),
        PERSONAL_ID("ЛНЧ"),
        SERVICE_NUMBER("Служебен номер"),
        ;

        /**
         * The Bulgarian display text for the identifier kind, fixed for each constant.
         */
        private final String label;

        private Type(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    private Type type = Type.BULSTAT;
    private String eik;
    private String vat;
    private String sellerName;
    private String receiverName;
    private String buyerName;
    /**
     * Raw text that may contain line breaks; it can only be read back as rows, through
     * getAddressRows.
     */
    private String address;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getEik() {
        return eik;
    }

    public void setEik(String eik) {
        this.eik = eik;
    }

    public String getVat() {
        return vat;
    }

    public void setVat(String vat) {
        this.vat = vat;
    }

    /**
     * A VAT number that is null or only whitespace counts as none, so " " gives false.
     */
    public boolean isVat() {
        return vat != null && !vat.isBlank();
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Splits on any line break and pads the result to two rows with empty strings: null gives ["",
     * ""] and "a" gives ["a", ""], while three or more lines come back unchanged.
     */
    public String[] getAddressRows() {
        String[] rows = address != null ? address.split("\\R") : new String[0];
        if (rows.length >= 2) {
            return rows;
        }
        String[] result = Arrays.copyOf(rows, 2);
        Arrays.fill(result, rows.length, 2, "");
        return result;
    }

}
