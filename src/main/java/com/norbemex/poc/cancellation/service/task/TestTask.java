/*
 * Runs printTest on the device and returns its model id, using a Properties set supplied by the
 * caller instead of the application's.
 */
package com.norbemex.poc.cancellation.service.task;

import com.norbemex.poc.cancellation.device.Device;

import java.util.Properties;

public class TestTask extends CommunicationTask<String> {

	protected final Properties properties;

	public TestTask(Properties properties) {
		this.properties = properties;
	}
	
	/**
	 * Because execute reads the interface, port and model through this method, the given settings
	 * decide how the device is reached.
	 */
	@Override
	public Properties getProperties() {
		return this.properties;
	}

	@Override
	protected String call() throws Exception {
		return execute((Device device) -> {
			device.printTest();
			return device.getModelId();
		});
	}

}
