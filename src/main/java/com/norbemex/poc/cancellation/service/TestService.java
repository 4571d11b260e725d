/*
 * Runs a TestTask built from the given Properties on the shared executor.
 */
package com.norbemex.poc.cancellation.service;

import com.norbemex.poc.cancellation.Cancellacion;
import com.norbemex.poc.cancellation.service.task.TestTask;

import java.util.Properties;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class TestService extends Service<String> {

    private Properties properties;

    public TestService() {
        setExecutor(Cancellacion.getExecutor());
    }

    public void start(Properties properties) {
        this.properties = properties;
        if(getState() != State.READY) {
            reset();
        }
        // Calls super.start directly, and createTask then builds the task from the properties
        // stored above, after any finished run has been reset.
        super.start();
    }

    @Override
    protected Task<String> createTask() {
        return new TestTask(properties);
    }

}
