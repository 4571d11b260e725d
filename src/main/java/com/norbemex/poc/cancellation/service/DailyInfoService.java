/*
 * Runs a DailyInfoTask, which takes no input, on the shared executor.
 */
package com.norbemex.poc.cancellation.service;

import com.norbemex.poc.cancellation.Cancellacion;
import com.norbemex.poc.cancellation.service.task.DailyInfoTask;

import java.util.Map;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class DailyInfoService extends Service<Map<String, Object>> {

    public DailyInfoService() {
        setExecutor(Cancellacion.getExecutor());
    }

    @Override
    public void start() {
        // JavaFX Service.start throws IllegalStateException unless the service is READY, so a
        // finished run is reset first. reset itself still fails while a run is in progress.
        if(getState() != State.READY) {
            reset();
        }
        super.start();
    }

    @Override
    protected Task<Map<String, Object>> createTask() {
        return new DailyInfoTask();
    }

}
