/*
 * Cancels a sale by reading the original receipt back from the device's electronic journal and
 * reissuing it, using the scanned receipt as the key and for checks. Inside one execute connection
 * it checks the reason-specific time limit or the cash on hand, rejects a scan dated after the
 * device clock, reads the journal document by the scanned id and compares the two. A mismatch
 * cancels the task and yields null. On a match the invoice kind and the article total must also
 * agree before a document is opened, filled and closed on the device.
 */
package com.norbemex.poc.cancellation.service.task;

import com.norbemex.poc.cancellation.Cancellacion;
import com.norbemex.poc.cancellation.model.Article;
import com.norbemex.poc.cancellation.model.Document;
import com.norbemex.poc.cancellation.model.Reason;
import com.norbemex.poc.cancellation.model.ScanDocument;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.LocalTime;

/**
 * Cancel document from the electronic journal
 *
 */
public class EJCancelTask extends CommunicationTask<Boolean> {

    /**
     * The scanned receipt supplies the journal id, reason, date, total and invoice flag, while the
     * articles that are reissued come from the journal copy.
     */
    private final ScanDocument origin;

    public EJCancelTask(ScanDocument origin) {
        this.origin = origin;
    }

    @Override
    protected Boolean call() throws Exception {
        return execute(device -> {
            // The device clock, not the computer's, is the reference for both date checks below.
            LocalDateTime currentDateTime = device.getDateTime();

            // if CANCEL Reason is "Operator Error"
            if (Reason.REASON_02 == origin.getReason()) {
                // 7th day of the month after the document
                LocalDateTime limitDateTime = origin.getDateTime()
                        .withDayOfMonth(7).plusMonths(1).with(LocalTime.MAX); // plus 1 month, to the end of the day

                // For a document dated on the 20th, withDayOfMonth(7) moves back to the 7th,
                // plusMonths(1) moves to the 7th of the next month and LocalTime.MAX moves to that
                // day's last instant, so any device time after that throws.
                if (currentDateTime.isAfter(limitDateTime)) {
                    throw new IOException("Сторно с основание \"ОПЕРАТОРСКА ГРЕШКА\" "
                            + "може да бъде извършено до 7-мо число на следващия месец!");
                }
            } else {
                // check if the machine has enough cash amount
                if (device.getCashAmount().compareTo(origin.getTotal()) < 0) {
                    // For other reasons the cash on hand must cover the scanned total, and equal
                    // amounts pass.
                    throw new IOException("Недостатъчна касова наличност!");
                }
            }

            // and finally, check that the document date is not after the machine date
            if (currentDateTime.isBefore(origin.getDateTime())) {
                // Reached only when the scanned date and time are later than the device time; an
                // equal time passes.
                throw new IOException("Датата и часът на документа са по-големи от текущите дата и час на фискалното устройство!");
            }

            // read scanned document from electronic journal
            Document document = device.readDocument(origin.getId());
            // The scanned reason is set on the journal copy because that copy, not the scan, is
            // what openDocument receives below.
            document.setReason(origin.getReason());

            // Prints the date, FMIN and total of both documents and the comparison result to
            // standard output; compareWith is called again for the decision below.
            System.out.println("-----------------------------------------");
            System.out.println("---   Compare   -------------------------");
            System.out.println(document.getDateTime() + " ?? " + origin.getDateTime());
            System.out.println(document.getFmin() + " ?? " + origin.getFmin());
            System.out.println(document.getTotal() + " ?? " + origin.getTotal());
            System.out.println("---   Result: " + origin.compareWith(document));
            System.out.println("-----------------------------------------");

            // check if scanned document is same like a read document
            if (!origin.compareWith(document)) {
                // cancel() marks this JavaFX Task as cancelled, so the null returned next is not
                // delivered as a value, and no document has been opened on the device.
                cancel();
                return null;

            } else {
                // The scan and the journal copy must agree on whether the receipt is an invoice,
                // and a mismatch in either direction throws.
                if (origin.isInvoice() && document.getInvoice() == null) {
                    throw new IOException("Сканирания документ не е фактура!");
                } else if (!origin.isInvoice() && document.getInvoice() != null) {
                    throw new IOException("Сканирания документ е фактура!");
                }

                // Sums the journal copy's article totals starting from zero, so an empty article
                // list gives 0, which matches only a zero scanned total.
                BigDecimal documentTotal = document.getArticles().stream()
                        .map(Article::getTotal).reduce(BigDecimal.ZERO, BigDecimal::add);

                // compareTo ignores scale, so 10.5 and 10.50 count as equal.
                if (documentTotal.compareTo(origin.getTotal()) != 0) {
                    throw new IOException("Изчислената сума на прочетения документ не съвпада с тази на сканирания бон!");
                }

                // get credentials from the application properties
                Integer operatorId = Integer.valueOf(Cancellacion.getProperty("operator_id"));
                String operatorPass = Cancellacion.getProperty("operator_password");

                // Free text is parsed before openDocument, which receives the operator id and
                // password from the application properties together with the document.
                document.parseFreeText();
                device.openDocument(operatorId, operatorPass, document);
                // sell and close only if the device status allows it
                if (device.check(device.getLastStatus()[2], 3)) {
                    for (Article article : document.getArticles()) {
                        device.sale(article);
                    }
                    device.closeDocument(document.getComments(), document.getInvoice() != null
                            ? document.getInvoice().getClient() : null);
                }
            }
            // true is returned even when the status check skipped the sale and close steps.
            return true;
        });
    }
}
