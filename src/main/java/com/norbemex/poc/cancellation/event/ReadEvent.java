/*
 * Defines an event type family for read requests; TEXT is a subtype of ANY, so handlers registered
 * for ANY also receive TEXT events.
 */
package com.norbemex.poc.cancellation.event;

import javafx.event.Event;
import javafx.event.EventTarget;
import javafx.event.EventType;

/**
 * Read Event.
 * 
 */
public class ReadEvent extends Event {

	public static EventType<ReadEvent> ANY =
		new EventType<ReadEvent>("READ ANY");
	public static EventType<ReadEvent> TEXT =
		new EventType<ReadEvent>(ANY, "READ TEXT");

	public ReadEvent(EventType<? extends Event> eventType) {
		super(eventType);
	}

	public ReadEvent(Object source, EventTarget eventTarget, EventType<? extends Event> eventType) {
		super(source, eventTarget, eventType);
	}

}
