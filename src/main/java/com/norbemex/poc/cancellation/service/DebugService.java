/*
 * Runs a ReadEJTask for one document id on the shared executor, resetting any finished run before
 * starting again.
 */
package com.norbemex.poc.cancellation.service;

import com.norbemex.poc.cancellation.Cancellacion;
import com.norbemex.poc.cancellation.service.task.debug.ReadEJTask;

import java.util.List;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class DebugService extends Service<List<String>> {

    private Integer documentId;
    
    public DebugService() {
        setExecutor(Cancellacion.getExecutor());

    }

    public void start(Integer documentId) {
        // Stored before reset and start because createTask, which start calls, builds the task
        // from it.
        this.documentId = documentId;
        if(getState() != State.READY) {
            reset();
        }
        start();
    }

    @Override
    protected Task<List<String>> createTask() {
        return new ReadEJTask(documentId);
    }

}
