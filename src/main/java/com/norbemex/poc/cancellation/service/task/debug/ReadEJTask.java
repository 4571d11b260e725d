/*
 * Debug task that reaches the device's communication protocol by reflection, through the device
 * handed over by execute, and returns one list. The list holds the protocol's diagnostic info,
 * followed by the readTextDocument and readDocument results for a single document, each wrapped in
 * BEGIN/END marker lines.
 */
package com.norbemex.poc.cancellation.service.task.debug;

import com.norbemex.poc.cancellation.device.communication.CommunicationProtocol;
import com.norbemex.poc.cancellation.service.task.CommunicationTask;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 *
 * Task utilizado para debug de recuperación de contenido desde EJ: lee el
 * texto del documento y el documento
 *
 */
public class ReadEJTask extends CommunicationTask<List<String>> {

    private Integer documentId;

    public ReadEJTask(Integer documentId) {
        this.documentId = documentId;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected List<String> call() throws Exception {

        return execute((device) -> {

            Class clazz = device.getClass();
            // Walks up from the runtime class until one declares a field named protocol, because
            // getDeclaredField does not see inherited fields; some class in the device's hierarchy
            // must declare it.
            while (Arrays.stream(clazz.getDeclaredFields()).noneMatch(field -> field.getName().equals("protocol"))) {
                clazz = clazz.getSuperclass();
            }

            Field fieldProtocol = clazz.getDeclaredField("protocol");

            // The field may be private; without this, get throws IllegalAccessException.
            fieldProtocol.setAccessible(true);

            CommunicationProtocol protocol = (CommunicationProtocol) fieldProtocol.get(device);

            List<String> content = new LinkedList<>();

            content.add(protocol.getDiagnosticInfo());

            content.add("--- BEGIN Text Document ---");
            // The second argument discards whatever the protocol passes to it.
            content.addAll(protocol.readTextDocument(documentId, (o) -> {

            }));
            content.add("--- END Text Document ---");

            content.add("--- BEGIN Document ---");
            content.addAll(protocol.readDocument(documentId, (o) -> {

            }));
            content.add("--- END Document ---");

            return content;

        });

    }

}
