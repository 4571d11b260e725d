/*
 * Asks the device for a daily report in one connection and returns the String it yields, with the
 * three flags passed unchanged to dailyReport.
 */
package com.norbemex.poc.cancellation.service.task;

import com.norbemex.poc.cancellation.device.Device;

public class DailyReportTask extends CommunicationTask<String> {

	private final boolean endOfDay;
        private final boolean articles;
        private final boolean departments;
	
	/**
	 * The flags are fixed at construction, and a JavaFX Task runs only once, so each report needs
	 * a new task.
	 */
	public DailyReportTask(boolean endOfDay, boolean articles, boolean departments) {
		this.endOfDay = endOfDay;
                this.articles = articles;
                this.departments = departments;
	}

	@Override
	protected String call() throws Exception {
            return execute((Device device) -> device.dailyReport(endOfDay, articles, departments));
	}

}
