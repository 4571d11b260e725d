/**
 * Module descriptor: it requires JavaFX controls and FXML, Gson for JSON and a serial
 * communication library, and exports five packages.
 */
module com.norbemex.poc {
    requires javafx.controls;
    requires javafx.fxml;
    requires com.google.gson;
    requires com.fazecast.jSerialComm;

    // Opening these packages lets FXMLLoader reach private @FXML fields and handlers by
    // reflection.
    opens com.norbemex.poc.cancellation to javafx.fxml;
    opens com.norbemex.poc.cancellation.control to javafx.fxml;
    opens com.norbemex.poc.cancellation.dialog to javafx.fxml;
    opens com.norbemex.poc.cancellation.dialog.controller to javafx.fxml;

    exports com.norbemex.poc.cancellation;
    exports com.norbemex.poc.cancellation.control;
    exports com.norbemex.poc.cancellation.dialog;
    exports com.norbemex.poc.cancellation.dialog.controller;
    exports com.norbemex.poc.cancellation.model;
}
