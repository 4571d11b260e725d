/*
 * An immutable snapshot of a state plus an item count and a total. The shared NONE and NOT_FISCAL
 * constants carry null items and total, so getItems and getTotal return null for them. Non-null
 * values come only through the constructor.
 */
package com.norbemex.poc.cancellation.model;

import java.math.BigDecimal;
import java.math.BigInteger;

public class Status {

    public static enum State {
        FISCAL,
        NOT_FISCAL,
        NONE,
    }

    public static final Status NONE = new Status(State.NONE, null, null);
    public static final Status NOT_FISCAL = new Status(State.NOT_FISCAL, null, null);

    private final State state;
    private final BigInteger items;
    private final BigDecimal total;

    public Status(Status.State state, BigInteger items, BigDecimal total) {
        this.state = state;
        this.items = items;
        this.total = total;
    }

    public Status.State getState() {
        return state;
    }

    public BigInteger getItems() {
        return items;
    }

    public BigDecimal getTotal() {
        return total;
    }

}
