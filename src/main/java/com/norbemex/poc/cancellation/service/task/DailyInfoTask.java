/*
 * Collects in one device connection the model id, the cash on hand, the device date and the daily
 * report info, the last stored under "totalAmount", into a map.
 */
package com.norbemex.poc.cancellation.service.task;

import com.norbemex.poc.cancellation.device.Device;

import java.util.HashMap;
import java.util.Map;

public class DailyInfoTask extends CommunicationTask<Map<String, Object>> {

	@Override
	protected Map<String, Object> call() throws Exception {
		return execute((Device device) -> {
			Map<String, Object> result = new HashMap<>();
			result.put("modelId", device.getModelId());
			result.put("cashAmount", device.getCashAmount());
			result.put("totalAmount", device.getDailyReportInfo());
			result.put("date", device.getDateTime());
			return result;
		});
	}

}
