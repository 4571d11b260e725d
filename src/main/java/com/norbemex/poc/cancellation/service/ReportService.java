/*
 * Produces a report string through one of two task kinds, one by date range and one by block
 * range, each with a detailed flag. Each start overload records its range and its Type and resets
 * a finished run before it starts. createTask then builds the task that matches the Type.
 */
package com.norbemex.poc.cancellation.service;

import com.norbemex.poc.cancellation.service.task.CommunicationTask;
import com.norbemex.poc.cancellation.service.task.ReportByBlockTask;
import com.norbemex.poc.cancellation.service.task.ReportByDateTask;

import java.time.LocalDate;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class ReportService extends Service<String> {

    private Type type;
    /**
     * Only the pair matching type is used. The other pair keeps values from earlier calls and is
     * ignored.
     */
    private LocalDate fromDate, toDate;
    private Integer fromBlock, toBlock;
    private boolean detailed;

    public void start(LocalDate fromDate, LocalDate toDate, boolean detailed) {
        this.type = Type.DATE;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.detailed = detailed;
        if(getState() != State.READY) {
            reset();
        }
        start();
    }

    public void start(Integer fromBlock, Integer toBlock, boolean detailed) {
        this.type = Type.BLOCK;
        this.fromBlock = fromBlock;
        this.toBlock = toBlock;
        this.detailed = detailed;
        if(getState() != State.READY) {
            reset();
        }
        start();
    }

    @Override
    protected Task<String> createTask() {
        // Both task classes are CommunicationTask, which must be a Task<String> for this return to
        // compile.
        CommunicationTask task = null;
        switch(type) {
            case DATE:
                task = new ReportByDateTask(fromDate, toDate, detailed);
                break;
            case BLOCK:
                task = new ReportByBlockTask(fromBlock, toBlock, detailed);
                break;
        }
        return task;
    }

    private static enum Type {
        DATE, BLOCK
    }

}
