/*
 * Opens one device connection that asks for a report between two dates, detailed or not, and
 * returns the device's String result.
 */
package com.norbemex.poc.cancellation.service.task;

import com.norbemex.poc.cancellation.device.Device;

import java.time.LocalDate;

public class ReportByDateTask extends CommunicationTask<String> {

	/**
	 * The dates are passed to reportByDate unchanged, and nothing here checks their order.
	 */
	private final LocalDate from;
	private final LocalDate to;
	private final boolean detailed;
	
	public ReportByDateTask(LocalDate from, LocalDate to, boolean detailed) {
		this.from = from;
		this.to = to;
		this.detailed = detailed;
	}

	@Override
	protected String call() throws Exception {
		return execute((Device device) -> device.reportByDate(from, to, detailed));
	}

}
