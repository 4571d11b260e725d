/*
 * Opens one device connection that asks for a report over the block range from..to, detailed or
 * not, and returns the device's String result.
 */
package com.norbemex.poc.cancellation.service.task;

import com.norbemex.poc.cancellation.device.Device;

public class ReportByBlockTask extends CommunicationTask<String> {

	/**
	 * The bounds go to reportByBlock unchanged, and nothing here checks their order.
	 */
	private final Integer from;
	private final Integer to;
	private final boolean detailed;
	
	public ReportByBlockTask(Integer from, Integer to, boolean detailed) {
		this.from = from;
		this.to = to;
		this.detailed = detailed;
	}

	@Override
	protected String call() throws Exception {
		return execute((Device device) -> device.reportByBlock(from, to, detailed));
	}

}
