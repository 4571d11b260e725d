/*
 * Either prints the device's document with the given id and yields null, or reads it, parses its
 * free text and returns it, each in one connection.
 */
package com.norbemex.poc.cancellation.service.task;

import com.norbemex.poc.cancellation.device.Device;
import com.norbemex.poc.cancellation.model.Document;

/**
 * Read or print document.
 *
 *
 */
public class ReadNoteTask extends CommunicationTask<Document> {

    private final Action action;
    private final Integer documentId;

    public ReadNoteTask(Action action, Integer documentId) {
        this.action = action;
        this.documentId = documentId;
    }

    @Override
    protected Document call() throws Exception {
        // Any action other than PRINT, including null, takes the read branch.
        if (action == Action.PRINT) {
            return execute((Device device) -> {
                device.printDocument(documentId);
                return null;
            });
        } else {
            return execute((Device device) -> {
                Document document = device.readDocument(documentId);
                document.parseFreeText();
                return document;
            });
        }
    }

    public static enum Action {
        READ,
        PRINT
    }

}
