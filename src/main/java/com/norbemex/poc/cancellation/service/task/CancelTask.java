package com.norbemex.poc.cancellation.service.task;

import com.norbemex.poc.cancellation.Cancellacion;
import com.norbemex.poc.cancellation.device.Device;
import com.norbemex.poc.cancellation.model.Article;
import com.norbemex.poc.cancellation.model.Document;
import com.norbemex.poc.cancellation.model.Reason;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.LocalTime;

/**
 * Issues a cancellation on the device for the given document, after checking the reason-specific
 * limits against the device clock.
 */
public class CancelTask extends CommunicationTask<Boolean> {

    private final Document origin;

    public CancelTask(Document origin) {
        this.origin = origin;
    }

    @Override
    protected Boolean call() throws Exception {
        return execute((Device device) -> {
            // All date limits below use the device clock, not the local system clock.
            LocalDateTime currentDateTime = device.getDateTime();

            // if CANCEL Reason is "Operator Error"
            if (Reason.REASON_02 == origin.getReason()) {
                // 7th day of the month after the document
                LocalDateTime limitDateTime = origin.getDateTime()
                        .withDayOfMonth(7).plusMonths(1).with(LocalTime.MAX); // plus 1 month, to the end of the day

                // Example: a document from the 3rd or from the 28th of a month can be cancelled
                // until the end of the 7th of the following month.
                if (currentDateTime.isAfter(limitDateTime)) {
                    throw new IOException("Сторно с основание \"ОПЕРАТОРСКА ГРЕШКА\" "
                            + "може да бъде извършено до 7-мо число на следващия месец!");
                }
            } else {
                // check if the machine has enough cash amount
                if (device.getCashAmount().compareTo(origin.getTotal()) < 0) {
                    throw new IOException("Недостатъчна касова наличност!");
                }
            }

            // and finally, check that the document date is not after the machine date
            if (currentDateTime.isBefore(origin.getDateTime())) {
                throw new IOException("Датата и часът на документа са по-големи от текущите дата и час на фискалното устройство!");
            }

            // get credentials from the application properties
            Integer operatorId = Integer.valueOf(Cancellacion.getProperty("operator_id"));
            String operatorPass = Cancellacion.getProperty("operator_password");

            // Runs before anything is sent to the device, so a parse failure leaves no document
            // open.
            origin.parseFreeText();
            device.openDocument(operatorId, operatorPass, origin);

            // Articles are sold in list order. If a sale throws, closeDocument is not reached and
            // the document stays open.
            for (Article article : origin.getArticles()) {
                device.sale(article);
            }

            // The client is passed only for invoice documents; otherwise null.
            device.closeDocument(origin.getComments(), origin.getInvoice() != null
                    ? origin.getInvoice().getClient() : null);
            return true;

        });
    }

}
