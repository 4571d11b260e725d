/*
 * Runs an AmountTask for a given amount on the shared executor, resetting a finished run so the
 * service can start again.
 */
package com.norbemex.poc.cancellation.service;

import com.norbemex.poc.cancellation.Cancellacion;
import com.norbemex.poc.cancellation.service.task.AmountTask;

import java.math.BigDecimal;
import java.util.Map;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class AmountService extends Service<Map<String, Object>> {

    private BigDecimal amount;

    public AmountService() {
        setExecutor(Cancellacion.getExecutor());
    }

    public void start(BigDecimal amount) {
        // Stored before start because start calls createTask, which reads this field.
        this.amount = amount;
        if(getState() != State.READY) {
            reset();
        }
        start();
    }

    @Override
    protected Task<Map<String, Object>> createTask() {
        return new AmountTask(amount);
    }

}
