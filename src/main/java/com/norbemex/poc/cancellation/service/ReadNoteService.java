/*
 * Runs a ReadNoteTask for a document id in one of two modes: print selects PRINT and start selects
 * READ. Each entry point sets both fields and resets a finished run before it starts, so
 * createTask sees the values of the latest call.
 */
package com.norbemex.poc.cancellation.service;

import com.norbemex.poc.cancellation.Cancellacion;
import com.norbemex.poc.cancellation.model.Document;
import com.norbemex.poc.cancellation.service.task.ReadNoteTask;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class ReadNoteService extends Service<Document> {

    private ReadNoteTask.Action action = ReadNoteTask.Action.READ;
    private Integer documentId;
    
    public ReadNoteService() {
        setExecutor(Cancellacion.getExecutor());
    }

    public void print(Integer documentId) {
        // Set on every call because the field persists; otherwise a start after a print would
        // still print.
        action = ReadNoteTask.Action.PRINT;
        this.documentId = documentId;
        if(getState() != State.READY) {
            reset();
        }
        start();
    }

    public void start(Integer documentId) {
        action = ReadNoteTask.Action.READ;
        this.documentId = documentId;
        if(getState() != State.READY) {
            reset();
        }
        start();
    }

    @Override
    protected Task<Document> createTask() {
        return new ReadNoteTask(action, documentId);
    }

}
