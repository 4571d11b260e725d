/*
 * A Document with a flag, fixed at construction, that marks it as an invoice. CancelService routes
 * it to EJCancelTask.
 */
package com.norbemex.poc.cancellation.model;

public class ScanDocument extends Document {
    
    private final boolean invoice;

    public ScanDocument(Integer id, boolean invoice) {
        super(id);
        this.invoice = invoice;
    }

    public boolean isInvoice() {
        return invoice;
    }

}
