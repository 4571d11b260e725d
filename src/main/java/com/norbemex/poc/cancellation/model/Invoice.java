/*
 * Pairs an invoice number, held as a BigInteger, with the Client it was issued to; both stay null
 * until set.
 */
package com.norbemex.poc.cancellation.model;

import java.math.BigInteger;

public class Invoice {

    private BigInteger id;
    private Client client;

    public BigInteger getId() {
        return id;
    }

    public void setId(BigInteger id) {
        this.id = id;
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

}
