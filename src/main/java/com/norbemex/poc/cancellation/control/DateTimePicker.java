/*
 * Extends a date picker to edit a full date and time, shown in its editor as dd-MM-yyyy HH:mm:ss.
 * A LocalDateTime property and the picker's LocalDate value are kept in step by two listeners. The
 * converter formats the date with the stored time, and it writes a parsed time back into that
 * property while parsing. A text filter limits typing to that shape, losing focus commits the
 * typed text, and Up/Down step one field at a time.
 */
package com.norbemex.poc.cancellation.control;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.DatePicker;
import javafx.scene.control.IndexRange;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.StringConverter;

public class DateTimePicker extends DatePicker {

    private ObjectProperty<LocalDateTime> dateTime = new SimpleObjectProperty<>();

    public DateTimePicker() {
        // A new date keeps the stored time, or midnight if there is none; clearing the date clears
        // the date-time.
        valueProperty().addListener((observable, oldDate, newDate) -> {
            if (newDate != null) {
                LocalTime time = dateTime.get() != null ? dateTime.get().toLocalTime() : LocalTime.of(0, 0, 0);
                dateTime.setValue(LocalDateTime.of(newDate, time));
            } else {
                dateTime.setValue(null);
            }
        });

        // When only the time changed the date stays equal, so setValue would fire no change;
        // putting in a new converter makes the editor text pick up the new time instead.
        dateTime.addListener((observable, oldDateTime, newDateTime) -> {
            if (newDateTime != null) {
                LocalDate currentDate = getValue();
                if (currentDate != null && currentDate.isEqual(newDateTime.toLocalDate())) {
                    setConverter(new LocalDateTimeConverter());
                } else {
                    setValue(newDateTime.toLocalDate());
                }
            } else {
                setValue(null);
            }
        });

        setConverter(new LocalDateTimeConverter());

        // Accepts only edits that leave a partial dd-MM-yyyy HH:mm:ss shape, with each separator
        // optional, such as "12-0"; returning null rejects the keystroke.
        getEditor().setTextFormatter(new TextFormatter<String>(change -> change.getControlNewText()
                .matches("\\d{0,2}\\-?\\d{0,2}\\-?\\d{0,4} ?\\d{0,2}\\:?\\d{0,2}\\:?\\d{0,2}")
                ? change : null));

        // On focus loss the typed text goes through fromString, which also sets dateTime; text
        // that cannot be parsed clears both values.
        focusedProperty().addListener((observable, oldFocused, newFocused) -> {
            if (!newFocused && getConverter() != null) {
                setValue(getConverter().fromString(getEditor().getText()));
                setConverter(new LocalDateTimeConverter());
            }
        });

        getEditor().addEventFilter(KeyEvent.KEY_PRESSED, this::onKeyPressed);
    }

    public LocalDateTime getDateTime() {
        return dateTime.get();
    }

    public ObjectProperty<LocalDateTime> dateTimeProperty() {
        return dateTime;
    }

    public void setDateTime(LocalDateTime dateTime) {
        this.dateTime.set(dateTime);
    }

    // UP/DOWN selects the field under the caret, and steps it once it is selected
    private void onKeyPressed(KeyEvent event) {
        // Caret ranges follow the dd-MM-yyyy HH:mm:ss layout: 0–2 day, 3–5 month, 6–10 year, 11–13
        // hour, 14–16 minute and 17–19 second. For example, a caret at 4 first selects 3–5, and a
        // second Up then adds one month.
        switch (event.getCode()) {
            case UP:
            case DOWN:
                LocalDateTime dateTime = this.dateTime.get();
                // With no value there is nothing to step, and the key is left unconsumed.
                if (dateTime == null) {
                    return;
                }

                // Consuming the event stops the editor and picker from handling the arrow key
                // themselves.
                event.consume();

                int caretPosition = getEditor().getCaretPosition();
                IndexRange selection = getEditor().getSelection();

                if (caretPosition >= 0 && caretPosition <= 2) {
                    if (selection.getStart() == 0 && selection.getEnd() == 2) {
                        setDateTime(event.getCode() == KeyCode.UP ? dateTime.plusDays(1) : dateTime.minusDays(1));
                    }
                    getEditor().selectRange(0, 2);
                } else if (caretPosition >= 3 && caretPosition <= 5) {
                    if (selection.getStart() == 3 && selection.getEnd() == 5) {
                        setDateTime(event.getCode() == KeyCode.UP ? dateTime.plusMonths(1) : dateTime.minusMonths(1));
                    }
                    getEditor().selectRange(3, 5);
                } else if (caretPosition >= 6 && caretPosition <= 10) {
                    if (selection.getStart() == 6 && selection.getEnd() == 10) {
                        setDateTime(event.getCode() == KeyCode.UP ? dateTime.plusYears(1) : dateTime.minusYears(1));
                    }
                    getEditor().selectRange(6, 10);
                } else if (caretPosition >= 11 && caretPosition <= 13) {
                    if (selection.getStart() == 11 && selection.getEnd() == 13) {
                        // Setting the property directly has the same effect as setDateTime.
                        this.dateTime.setValue(event.getCode() == KeyCode.UP ? dateTime.plusHours(1) : dateTime.minusHours(1));
                    }
                    getEditor().selectRange(11, 13);
                } else if (caretPosition >= 14 && caretPosition <= 16) {
                    if (selection.getStart() == 14 && selection.getEnd() == 16) {
                        this.dateTime.setValue(event.getCode() == KeyCode.UP ? dateTime.plusMinutes(1) : dateTime.minusMinutes(1));
                    }
                    getEditor().selectRange(14, 16);
                } else if (caretPosition >= 17 && caretPosition <= 19) {
                    if (selection.getStart() == 17 && selection.getEnd() == 19) {
                        this.dateTime.setValue(event.getCode() == KeyCode.UP ? dateTime.plusSeconds(1) : dateTime.minusSeconds(1));
                    }
                    getEditor().selectRange(17, 19);
                }
                break;
        }
    }

    /**
     * The text always uses the seconds pattern; parsing takes input with or without seconds.
     */
    private class LocalDateTimeConverter extends StringConverter<LocalDate> {
        private static final DateTimeFormatter DATE_TIME_FORMATTER_1 = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm");
        private static final DateTimeFormatter DATE_TIME_FORMATTER_2 = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");

        @Override
        public String toString(LocalDate date) {
            if (date == null) {
                return null;
            }
            // Uses the time from dateTime, or midnight when it is unset.
            return LocalDateTime.of(date, dateTime.get() != null ?
                    dateTime.getValue().toLocalTime() : LocalTime.of(0, 0, 0))
                    .format(DATE_TIME_FORMATTER_2);
        }

        @Override
        public LocalDate fromString(String string) {
            // Blank or null text means no value; dateTime is left unchanged.
            if (string == null || string.isBlank()) return null;

            try {
                // Text that matches the shape but is not a valid date, such as month 13, throws
                // and is caught below.
                if (string.matches("\\d{2}\\-\\d{2}\\-\\d{4} \\d{2}\\:\\d{2}")) {
                    dateTime.setValue(LocalDateTime.parse(string, DATE_TIME_FORMATTER_1));
                } else if (string.matches("\\d{2}\\-\\d{2}\\-\\d{4} \\d{2}\\:\\d{2}\\:\\d{2}")) {
                    dateTime.setValue(LocalDateTime.parse(string, DATE_TIME_FORMATTER_2));
                } else {
                    dateTime.setValue(null);
                }

                // The caller receives only the date, and the value listener then pairs it with the
                // time just stored.
                return dateTime.get() != null ? dateTime.get().toLocalDate() : null;
            } catch (DateTimeParseException dtpe) {
                // A parse failure is logged to standard error and the value is cleared.
                System.err.println(dtpe.getLocalizedMessage());

                dateTime.setValue(null);

                return null;
            }
        }
    }

}
