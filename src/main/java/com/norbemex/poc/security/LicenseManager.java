/*
 * Process-wide store of licenses keyed by the File they came from, with listeners notified after
 * each put or remove. Its check and listing methods compare only license strings, so two files
 * holding the same license count once in getLicenses.
 */
package com.norbemex.poc.security;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

public class LicenseManager {

    public interface ActionListener {

        public void actionPerformed(LicenseManager source);
    }

    /**
     * Listeners run in registration order on the thread that called put or remove, while that call
     * still holds the manager's lock.
     */
    private List<LicenseManager.ActionListener> listeners = new LinkedList<>();

    private static LicenseManager instance = null;

    /**
     * Lazily creates the single instance on first call.
     */
    public static LicenseManager getInstance() {
        if (instance == null) {
            instance = new LicenseManager();
        }
        return instance;
    }

    private final Map<File, String> licenses;

    private LicenseManager() {
        this.licenses = new HashMap<>();
    }

    public void addActionListener(LicenseManager.ActionListener listener) {
        listeners.add(listener);
    }

    public void removeActionListener(LicenseManager.ActionListener listener) {
        listeners.remove(listener);
    }

    private void fireEvent() {
        if (listeners == null) {
            return;
        }

        listeners.stream().forEach((LicenseManager.ActionListener listener) -> {
            listener.actionPerformed(this);
        });
    }

    public synchronized void put(File file, String license) {
        this.licenses.put(file, license);
        fireEvent();
    }

    public synchronized String remove(File file) {
        String value = this.licenses.remove(file);
        fireEvent();
        return value;
    }

    /**
     * True when any stored file maps to exactly this string; null matches only a null value, and
     * an empty map gives false.
     */
    public synchronized boolean checkLicense(String license) {
        return licenses.values()
                .stream()
                .anyMatch((t) -> Objects.equals(t, license));
    }

    /**
     * Returns a sorted copy, so callers can't change the map through it.
     */
    public synchronized Set<String> getLicenses() {
        return new TreeSet<>(this.licenses.values());
    }

}
