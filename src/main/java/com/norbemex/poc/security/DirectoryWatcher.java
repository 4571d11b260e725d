/*
 * Keeps the shared LicenseManager map in step with the .key files of one directory. run scans the
 * existing .key files, then blocks on a WatchService for create, modify and delete events. Each
 * affected file goes through validate, which decrypts it with the LicenseReader; a readable
 * license is put into the map under its File, and any other outcome removes that File. Without
 * setLicenseReader before run, no license is ever added.
 */
package com.norbemex.poc.security;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Optional;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class DirectoryWatcher implements Runnable {

    private Path path;
    private WatchService service;
    private LicenseReader licenseReader;

    public DirectoryWatcher(Path path) throws IOException {
        this.service = FileSystems.getDefault().newWatchService();
        this.path = path;
    }

    public LicenseReader getLicenseReader() {
        return licenseReader;
    }

    public void setLicenseReader(LicenseReader licenseReader) {
        this.licenseReader = licenseReader;
    }

    /**
     * Empty when no reader is set, the name lacks a .key suffix (checked case-insensitively), the
     * file is missing, or reading or decryption fails, which is logged to stderr.
     */
    private Optional<String> validate(File file) {

        if (licenseReader == null) {
            return Optional.empty();
        }

        if (!file.getName().toLowerCase().endsWith(".key")) {
            return Optional.empty();
        }

        try {
            return licenseReader.readFDIN(file);
        } catch (IOException | IllegalBlockSizeException | BadPaddingException e) {
            System.err.println(e.getMessage() + "[" + file + "]");
            return Optional.empty();
        }

    }

    private void createOrModifyKeyFile(File file, String license) {
        LicenseManager.getInstance().put(file, license);
    }

    private void deleteKeyFile(File file) {
        LicenseManager.getInstance().remove(file);
    }

    @Override
    public void run() {
        try {
            WatchKey key;

            // Registering before the startup scan means files created during the scan still
            // produce events.
            path.register(service,
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_DELETE,
                    StandardWatchEventKinds.ENTRY_MODIFY);

            System.out.println("Watch for license files into " + path);

            Files.newDirectoryStream(path, (Path entry) -> {
                File file = entry.toFile();

                return file.isFile() && file.getName().toLowerCase().endsWith(".key");
            }).forEach((Path entry) -> {

                File file = entry.toFile();

                validate(file).ifPresent((license) -> {
                    createOrModifyKeyFile(file, license);
                });

            });

            // take blocks and never returns null, so the loop ends only via the break below or an
            // interruption.
            while ((key = service.take()) != null) {
                for (WatchEvent<?> event : key.pollEvents()) {
                    WatchEvent.Kind<?> kind = event.kind();

                    // OVERFLOW carries no file name and is skipped.
                    if (kind == StandardWatchEventKinds.OVERFLOW) {
                        continue;
                    }

                    File file = path.resolve((Path) event.context()).toFile();

                    // A deleted file no longer exists, so readFDIN returns empty and the removal
                    // happens in the empty branch.
                    validate(file).ifPresentOrElse((license) -> {
                        if (kind == StandardWatchEventKinds.ENTRY_CREATE || kind == StandardWatchEventKinds.ENTRY_MODIFY) {
                            createOrModifyKeyFile(file, license);
                        } else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
                            deleteKeyFile(file);
                        }
                    }, () -> {
                        deleteKeyFile(file);
                    });

                }

                // false means the directory can no longer be watched.
                if (!key.reset()) {
                    break;
                }

            }

        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

}
