/*
 * Checks that DeviceFactory builds a DatecsXDevice for DP-25X and a DaisyDevice for ZIT B30 over
 * empty streams, and refuses any other model with a message that names it.
 */
package com.norbemex.poc.cancellation.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norbemex.poc.cancellation.device.DaisyDevice;
import com.norbemex.poc.cancellation.device.DatecsXDevice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class DeviceFactoryTest {

    @Test
    void newInstanceMakesTheModelsDeviceOrRefusesAnUnknownOne() throws Exception {
        assertInstanceOf(DatecsXDevice.class, DeviceFactory.newInstance("DP-25X", new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream()));
        assertInstanceOf(DaisyDevice.class, DeviceFactory.newInstance("ZIT B30", new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream()));
        // The call still fails with the model message when it is given null streams, so the name
        // is checked before the streams are used.
        RuntimeException e = assertThrows(RuntimeException.class, () -> DeviceFactory.newInstance("DP-1", null, null));
        assertEquals("Не е намерено фискално устройство модел DP-1.", e.getMessage());
    }

}
