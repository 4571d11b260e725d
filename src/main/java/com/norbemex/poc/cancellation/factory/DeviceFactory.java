/*
 * Holds a fixed, in-memory catalogue of fiscal device manufacturers and their models, where each
 * model is tied to the Device class that drives it. The static block builds the list once, when
 * the class is loaded. Callers can list the manufacturers, look one up by exact name, or create a
 * device for a model name. To create a device, every manufacturer's models are searched for a
 * matching name, and the match builds the device around the given input and output streams.
 * Lookups compare names with Objects.equals, so they are exact and case-sensitive.
 */
package com.norbemex.poc.cancellation.factory;

import com.norbemex.poc.cancellation.device.DaisyDevice;
import com.norbemex.poc.cancellation.device.DatecsECRDevice;
import com.norbemex.poc.cancellation.device.DatecsFPDevice;
import com.norbemex.poc.cancellation.device.DatecsXDevice;
import com.norbemex.poc.cancellation.device.Device;
import com.norbemex.poc.cancellation.model.Manufacturer;
import com.norbemex.poc.cancellation.model.Model;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * Fiscal Device Factory.
 * 
 */
public class DeviceFactory {

	/**
	 * Fiscal Manufacturers.
	 */
	private static final List<Manufacturer> MANUFACTURERS;
	static {
		// A mutable LinkedList; getManufacturers returns this same instance, so any change a
		// caller makes affects every later lookup.
		MANUFACTURERS = new LinkedList<>();
		Manufacturer datecs = new Manufacturer("\"Датекс\" ООД");
		// The X and MX variants share DatecsXDevice, the plain DP models share DatecsECRDevice,
		// and the FP models share DatecsFPDevice.
		datecs.getModels().addAll(List.of(
			new Model("DP-150", DatecsECRDevice.class),
			new Model("DP-150X", DatecsXDevice.class),
			new Model("DP-150MX", DatecsXDevice.class),
			new Model("DP-25", DatecsECRDevice.class),
			new Model("DP-25X", DatecsXDevice.class),
			new Model("DP-25MX", DatecsXDevice.class),
			new Model("FP 550", DatecsFPDevice.class),
			new Model("FP 650", DatecsFPDevice.class),
			new Model("FP 2000", DatecsFPDevice.class)
		));
		Manufacturer daisy = new Manufacturer("\"Дейзи Тех\" ООД");
		daisy.getModels().addAll(List.of(
			new Model("Compact S", DaisyDevice.class),
			new Model("Compact M", DaisyDevice.class),
			new Model("eXpert 01", DaisyDevice.class),
			new Model("eXpert SX", DaisyDevice.class),
			new Model("Perfect S", DaisyDevice.class),
			new Model("Perfect M", DaisyDevice.class)
		));
		Manufacturer zit = new Manufacturer("\"ЗИТ Интернешънал\" ООД");
		// These models are driven by DaisyDevice, the same class used for the second
		// manufacturer's models.
		zit.getModels().addAll(List.of(
			new Model("ZIT B20 MSBW", DaisyDevice.class),
			new Model("ZIT B30", DaisyDevice.class)
		));
		MANUFACTURERS.addAll(List.of(datecs, daisy, zit));
	}

	/**
	 * Get Manufacturers.
	 * 
	 * @return the list of manufacturers.
	 */
	public static List<Manufacturer> getManufacturers() {
		return MANUFACTURERS;
	}

	/**
	 * Find Manufacturer by Name.
	 * 
	 * @param name of the manufacturer.
	 * @return the manufacturer.
	 */
	public static Manufacturer findByName(String name) {
		try {
			// orElseThrow with no argument throws NoSuchElementException when no name matches; the
			// catch prints the message to standard error and the method returns null.
			return MANUFACTURERS.stream()
				.filter(m -> Objects.equals(name, m.getName()))
				.findAny().orElseThrow();
		} catch (Exception e) {
			System.err.println(e.getMessage());
			return null;
		}
	}

	/**
	 * Create Device instance.
	 * 
	 * @param name of the device model.
	 * @param in the device input stream.
	 * @param out the device output stream.
	 * @return the device.
	 * @throws InvocationTargetException
	 * @throws NoSuchMethodException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	public static Device newInstance(String name, InputStream in, OutputStream out)
			throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
		// Models of all manufacturers are searched in one flattened stream; a name that matches
		// none throws a RuntimeException that includes the name, before any device is built.
		return MANUFACTURERS.stream()
			.flatMap(m -> m.getModels().stream())
			.filter(m -> Objects.equals(name, m.getName()))
			.findAny().orElseThrow(() -> new RuntimeException(String.format("Не е намерено фискално устройство модел %s.", name)))
			.newInstance(in, out);
	}

}
