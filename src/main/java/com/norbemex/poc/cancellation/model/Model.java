/*
 * Pairs a model name with an optional Device class and creates devices of that class by reflection
 * from an input and an output stream.
 */
package com.norbemex.poc.cancellation.model;

import com.norbemex.poc.cancellation.device.Device;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;

public class Model {

    private final String name;
    
    private final Class<? extends Device> deviceClass;
    
    public Model(String name) {
        this(name, null);
    }

    public Model(String name, Class<? extends Device> deviceClass) {
        this.name = name;
        this.deviceClass = deviceClass;
    }

    public String getName() {
        return name;
    }
    
    public Device newInstance(InputStream is, OutputStream os) throws NoSuchMethodException, 
            InvocationTargetException, InstantiationException, IllegalAccessException {
        // Looks up the public constructor taking (InputStream, OutputStream) and throws
        // NoSuchMethodException if there is none. A model built with the name-only constructor has
        // a null class, so this call throws NullPointerException.
        return deviceClass.getConstructor(InputStream.class, OutputStream.class).newInstance(is, os);
    }

}
