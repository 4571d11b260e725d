/*
 * Defines JavaFX event types for host service requests: opening the license folder and opening the
 * home page. Both are subtypes of ANY, so a handler registered for ANY receives both of them.
 */
package com.norbemex.poc.cancellation.event;

import javafx.event.Event;
import javafx.event.EventTarget;
import javafx.event.EventType;

/**
 * Host Service Events.
 * 
 */
public class HostServiceEvent extends Event {

	public static final EventType<HostServiceEvent> ANY =
		new EventType<HostServiceEvent>("ANY HOST SERVICE EVENT");
	public static final EventType<HostServiceEvent> OPEN_LICENSE_FOLDER =
		new EventType<HostServiceEvent>(ANY, "OPEN LICENSE FOLDER");
	public static final EventType<HostServiceEvent> OPEN_HOME_PAGE =
		new EventType<HostServiceEvent>(ANY, "OPEN HOME PAGE");

	/**
	 * The source and target are filled in by JavaFX when the event is fired on a node.
	 */
	public HostServiceEvent(EventType<? extends Event> eventType) {
		super(eventType);
	}

	public HostServiceEvent(Object source, EventTarget eventTarget, EventType<? extends Event> eventType) {
		super(source, eventTarget, eventType);
	}

}
