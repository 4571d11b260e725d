/*
 * Base for the JavaFX background tasks that talk to the fiscal device: a subclass's call() hands a
 * DeviceFunction to execute, which reads the "interface" property and opens either a serial port
 * or a TCP socket. Both paths read their connection settings and "model", build a Device from
 * DeviceFactory over the link's streams, run checkStatus and check the license against the
 * device's FDIN, and only then apply the function. The link is closed after the function returns
 * or throws, so a Device must not be kept beyond apply. All settings come from getProperties,
 * which subclasses may override.
 */
package com.norbemex.poc.cancellation.service.task;

import com.fazecast.jSerialComm.SerialPort;
import com.norbemex.poc.cancellation.Cancellacion;
import com.norbemex.poc.cancellation.device.Device;
import com.norbemex.poc.cancellation.factory.DeviceFactory;
import com.norbemex.poc.security.LicenseManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

import javafx.concurrent.Task;

/**
 * Basic task for communication with the FiscalDevice using the application
 * properties.
 *
 */
public abstract class CommunicationTask<V> extends Task<V> {

    /**
     * Every setting below is read through this method, so an override that returns its own
     * Properties changes the whole connection setup.
     */
    protected Properties getProperties() {
        return Cancellacion.getProperties();
    }

    /**
     * Execute communication with the device over the serial port.
     *
     * @param task DeviceFunction instance to do the work
     * @return V
     * @throws Exception
     *
     */
    private V rs232(DeviceFunction<V> task)
            throws Exception {
        String serialPort = getProperties().getProperty("serialport");
        String baudRateValue = getProperties().getProperty("baudrate");
        // A baud rate that is not a number makes Integer.valueOf throw NumberFormatException
        // instead of the IOException below.
        Integer baudRate = baudRateValue != null ? Integer.valueOf(baudRateValue) : null;

        if (serialPort == null || serialPort.isBlank() || baudRate == null) {
            throw new IOException("Параметрите за комуникация с фискалното не са въведени или са непълни!");
        }

        SerialPort comPort = SerialPort.getCommPort(serialPort);

        // The port object is created before the try, so closePort in finally runs even when
        // openPort fails or a later check throws.
        try {
            if (!comPort.openPort()) {
                throw new IOException(String.format("Сериен порт %s не може да бъде отворен.", serialPort));
            }

            // 8 data bits, 1 stop bit, no parity
            comPort.setComPortParameters(baudRate, 8, 1, SerialPort.NO_PARITY);
            // semi-blocking read with a 500 ms timeout
            comPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 500, 0);

            // The model is checked only after the port is open; a blank model still leaves through
            // finally, which closes the port.
            String model = getProperties().getProperty("model");
            if (model == null || model.isBlank()) {
                throw new IOException("Не е избран модел фискално устройство!");
            }

            Device device = DeviceFactory.newInstance(model, comPort.getInputStream(), comPort.getOutputStream());
            
            // The device status is queried first, then the FDIN read from the device is checked
            // against the license, so no task function runs on an unlicensed device.
            device.checkStatus();
            // validate license FDIN number
            if (!LicenseManager.getInstance().checkLicense(device.getFdin())) {
                throw new IOException(
                        String.format("Приложението не намира валиден лиценз за работа с фискално устройство със сериен номер %s.",
                                device.getFdin()));
            }

            // Whatever the function returns or throws reaches the caller after the port has been
            // closed.
            return task.apply(device);

        } finally {
            // finally close the communication port
            comPort.closePort();
        }

    }

    /**
     * Execute communication with the device over a TCP socket.
     *
     * @param task DeviceFunction instance to do the work
     * @return V
     * @throws Exception
     *
     */
    private V socket(DeviceFunction<V> task)
            throws Exception {
        String serverIp = getProperties().getProperty("ip");
        String portValue = getProperties().getProperty("port");
        Integer port = portValue != null ? Integer.valueOf(portValue) : null;

        if (serverIp == null || serverIp.isBlank() || port == null) {
            throw new IOException("Параметрите за комуникация с фискалното не са въведени или са непълни!");
        }

        // try-with-resources closes the socket on every exit, including the validation failures
        // below.
        try (Socket socket = new Socket()) {
            // 1 second timeout try to open socket port
            socket.connect(new InetSocketAddress(serverIp, port), 1000);
            // connect waits at most 1000 ms, and setSoTimeout then limits each read to 1000 ms, so
            // a device that stays silent ends in a SocketTimeoutException.
            socket.setSoTimeout(1000);

            String model = getProperties().getProperty("model");
            if (model == null || model.isBlank()) {
                throw new IOException("Не е избран модел фискално устройство!");
            }

            Device device = DeviceFactory.newInstance(model, socket.getInputStream(), socket.getOutputStream());
            device.checkStatus();
            // validate license FDIN number
            if (!LicenseManager.getInstance().checkLicense(device.getFdin())) {
                throw new IOException(
                        String.format(
                                "Приложението не намира валиден лиценз за работа с фискално устройство със сериен номер %s.",
                                device.getFdin()));
            }

            return task.apply(device);
        }
    }

    /**
     * Entry point for subclasses; it chooses the link by the "interface" property, compared in
     * lower case, so "RS232" and "Ethernet" both match, while any other value throws IOException.
     */
    protected V execute(DeviceFunction<V> task)
            throws Exception {
        String protocol = getProperties().getProperty("interface");
        if(protocol == null) {
            throw new IOException("Няма конфигурирано фискално устройство.");
        }
        
        switch (protocol.toLowerCase()) {
            case "rs232": {
                return rs232(task);
            }
            case "ethernet": {
                return socket(task);
            }
            default: {
                throw new IOException(String.format("Комуникационния интерфейс %s не се поддържа.", protocol));
            }
        }
    }

    /**
     * The work a task does on a connected, status-checked and licensed device; any exception it
     * throws propagates out of call and fails the task.
     */
    public interface DeviceFunction<V> {

        V apply(Device device)
                throws Exception;
    }
}
