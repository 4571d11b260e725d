/*
 * Enumerates three reasons, each carrying a fixed display label that getLabel returns.
 */
package com.norbemex.poc.cancellation.model;

public enum Reason {
    
    REASON_01("Връщане на стока / Рекламация"),
    REASON_02("Операторска грешка"),
    REASON_03("Намаляване на данъчна основа"),
    ;
    
    private final String label;

    private Reason(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

}
