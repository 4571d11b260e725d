/*
 * Runs one cancellation task per document on the shared executor, choosing the task type from the
 * document's class. The document is stored before start so createTask can read it, and getDocument
 * reports the document last started.
 */
package com.norbemex.poc.cancellation.service;

import com.norbemex.poc.cancellation.Cancellacion;
import com.norbemex.poc.cancellation.model.Document;
import com.norbemex.poc.cancellation.model.ScanDocument;
import com.norbemex.poc.cancellation.service.task.CancelTask;
import com.norbemex.poc.cancellation.service.task.EJCancelTask;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class CancelService extends Service<Boolean> {

    private Document document;
    
    public CancelService() {
        setExecutor(Cancellacion.getExecutor());
    }

    public Document getDocument() {
        return document;
    }

    public void start(Document document) {
        if(getState() != State.READY) {
            reset();
        }
        // A null document still resets the service, but it starts nothing and leaves the previous
        // document in place.
        if(document != null) {
            this.document = document;
            super.start();
        }
    }

    @Override
    protected Task<Boolean> createTask() {
        if(document instanceof ScanDocument) {
            return new EJCancelTask((ScanDocument) document);
        }
        return new CancelTask(document);
    }

}
