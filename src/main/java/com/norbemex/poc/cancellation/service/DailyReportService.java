/*
 * Runs a DailyReportTask with three flags chosen for each start, on the shared executor.
 */
package com.norbemex.poc.cancellation.service;

import com.norbemex.poc.cancellation.Cancellacion;
import com.norbemex.poc.cancellation.service.task.DailyReportTask;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class DailyReportService extends Service<String> {

    /**
     * Passed to DailyReportTask in the order endOfDay, articles, departments. They are set before
     * start because createTask reads them.
     */
    private boolean endOfDay, articles, departments;

    public DailyReportService() {
        setExecutor(Cancellacion.getExecutor());
    }

    public void start(boolean endOfDay, boolean articles, boolean departments) {
        this.endOfDay = endOfDay;
        this.articles = articles;
        this.departments = departments;
        if(getState() != State.READY) {
            reset();
        }
        start();
    }

    @Override
    protected Task<String> createTask() {
        return new DailyReportTask(endOfDay, articles, departments);
    }

}
