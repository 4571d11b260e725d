/*
 * Opens a device connection through execute and either cancels the open document or checks whether
 * one is open, returning the device's Status.
 */
package com.norbemex.poc.cancellation.service.task;

import com.norbemex.poc.cancellation.device.Device;
import com.norbemex.poc.cancellation.model.Status;

public class CloseTask extends CommunicationTask<Status> {

    private final Action action;

    public CloseTask(Action action) {
        this.action = action;
    }

    @Override
    protected Status call() throws Exception {
        return execute((Device device) -> {
            // Each action makes exactly one device call on the connection that execute has opened,
            // and its Status becomes the task value.
            switch (action) {
                case CANCEL: {
                    return device.cancelDocument();
                }
                case CHECK: {
                    return device.isOpenDocument();
                }
                default: {
                    return null;
                }
            }
        });
    }

    public static enum Action {
        CHECK,
        CANCEL
    }
}
