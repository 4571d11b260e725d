package com.fazecast.jSerialComm;

import java.util.EventObject;

/**
 * This class facilitates near real-time reception of data from the active COM port,
 * on platforms that support such events.
 *
*/
public class SerialPortEvent extends EventObject
{
	private static final long serialVersionUID = 3060830619653354150L;
	private final int eventType;
	private final byte[] serialData;

	/**
	 * Creates an event without associated data.
	 *
	 * @param port The {@link SerialPort} object that caused this {@link SerialPortEvent} to be generated.
	 * @param eventType A user-defined port event type
	 */
	public SerialPortEvent(SerialPort port, int eventType)
	{
		super(port);
		this.eventType = eventType;
		this.serialData = null;
	}

	/**
	 * Creates an event with associated data.
	 *
	 * @param port The {@link SerialPort} object that caused this {@link SerialPortEvent} to be generated.
	 * @param eventType A user-defined port event type
	 * @param serialData A byte array of data associated with the port event
	 */
	public SerialPortEvent(SerialPort port, int eventType, byte[] serialData)
	{
		super(port);
		this.eventType = eventType;
		this.serialData = serialData;
	}

	/**
	 * Retrieves the {@link SerialPort} object that generated this callback event
	 *
	 * @return The {@link SerialPort} object that was passed to this object during construction.
	 */
	public final SerialPort getSerialPort()
	{
		return (SerialPort)source;
	}

	/**
	 * Retrieves the type of event that occurred
	 *
	 * @return The type of event that occurred.
	 */
	public final int getEventType()
	{
		return this.eventType;
	}

	/**
	 * Retrieves data as necessary to be used along with the event type.
	 *
	 * @return A byte array with the data associated with the event, or null if there is none.
	 */
	public final byte[] getReceivedData()
	{
		return this.serialData;
	}
}
