/*
 * Eight constants, A to H, each mapped to a one-letter label string that getLabel returns.
 */
package com.norbemex.poc.cancellation.model;

public enum Tax {

    A("А"),
    B("Б"),
    C("В"),
    D("Г"),
    E("Д"),
    F("Е"),
    G("Ж"),
    H("З"),

    ;
    
    private final String label;

    private Tax(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

}
