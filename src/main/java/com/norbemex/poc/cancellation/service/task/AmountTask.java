/*
 * Opens one device connection and returns the model id, the device date and an amount, where the
 * sign of the given amount decides whether cash is only read, paid in or paid out.
 */
package com.norbemex.poc.cancellation.service.task;

import com.norbemex.poc.cancellation.device.Device;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class AmountTask extends CommunicationTask<Map<String, Object>> {

	private final BigDecimal amount;
	
	public AmountTask(BigDecimal amount) {
		this.amount = amount;
	}

	@Override
	protected Map<String, Object> call() throws Exception {
		return execute((Device device) -> {
			Map<String, Object> result = new HashMap<>();
			result.put("modelId", device.getModelId());
			result.put("date", device.getDateTime());

			// compareTo yields -1, 0 or 1 here, so zero reads the balance, 50 is paid in and -50
			// is passed unchanged to cashAmountOut.
			switch (amount.compareTo(BigDecimal.ZERO)) {
				default:
				case 0: {
					result.put("amount", device.getCashAmount());
					break;
				}
				case 1: {
					result.put("amount", device.cashAmountIn(amount));
					break;
				}
				case -1: {
					result.put("amount", device.cashAmountOut(amount));
					break;
				}
			}
			
			return result;
		});
	}

}
