/*
 * Runs a CloseTask for a chosen action on the shared executor.
 */
package com.norbemex.poc.cancellation.service;

import com.norbemex.poc.cancellation.Cancellacion;
import com.norbemex.poc.cancellation.model.Status;
import com.norbemex.poc.cancellation.service.task.CloseTask;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class CloseService extends Service<Status> {

    /**
     * Kept between runs, so a plain start() repeats the last action given, or CHECK if no action
     * was given.
     */
    private CloseTask.Action action = CloseTask.Action.CHECK;

    public CloseService() {
        setExecutor(Cancellacion.getExecutor());
    }

    public void start(CloseTask.Action action) {
        this.action = action;
        // Goes through the overridden start below, which resets a finished run first.
        start();
    }

    @Override
    public void start() {
        if(getState() != State.READY) {
            reset();
        }
        super.start();
    }

    @Override
    protected Task<Status> createTask() {
        return new CloseTask(action);
    }

}
