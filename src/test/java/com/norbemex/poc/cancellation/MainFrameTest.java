/*
 * Starts the whole application window with settings for a DP-25X on an Ethernet link and checks
 * its model and port labels. It then fires each of the 13 menu items that have an action, leaving
 * out Изход, and expects each one to show a window besides the main stage. Settings are stored
 * first, the toolkit is started if needed, and the stage is built on the FX thread. Each opened
 * window is hidden before the next item is fired. It also provides fx, which the other UI tests
 * use to run a block on the JavaFX application thread.
 */
package com.norbemex.poc.cancellation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

class MainFrameTest {

    /**
     * Blocks the caller for at most 10 seconds; an exception or error thrown by the supplier comes
     * back wrapped in ExecutionException, and a timeout as TimeoutException. Calling it on the FX
     * thread itself would block that thread until the timeout, because the queued supplier could
     * not run.
     */
    static <T> T fx(Supplier<T> supplier) throws Exception {
        CompletableFuture<T> future = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                future.complete(supplier.get());
            } catch (Throwable e) {
                future.completeExceptionally(e);
            }
        });
        return future.get(10, TimeUnit.SECONDS);
    }

    @Test
    void mainWindowOpensEveryDialog() throws Exception {
        System.setProperty("debug", "true");
        Cancellacion.setProperty("manufacturer", "\"Датекс\" ООД");
        Cancellacion.setProperty("model", "DP-25X");
        Cancellacion.setProperty("interface", "ethernet");
        Cancellacion.setProperty("ip", "127.0.0.1");
        Cancellacion.setProperty("port", 4999);
        Cancellacion.setProperty("baudrate", 9600);
        try {
            // An earlier test class in the same JVM may already have started the toolkit, in which
            // case startup throws IllegalStateException and it is ignored.
            Platform.startup(() -> { });
        } catch (IllegalStateException e) {
            // already started
        }
        Stage stage = fx(() -> {
            Stage s = new Stage();
            try {
                new Cancellacion().start(s);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return s;
        });
        BorderPane root = (BorderPane) stage.getScene().getRoot();
        assertEquals("DP-25X", ((Label) stage.getScene().lookup("#modelLabel")).getText());
        // With the ethernet interface, this label shows the configured port.
        assertEquals("4999", ((Label) stage.getScene().lookup("#interfacePropertyLabel")).getText());
        // The menu bar is expected as the first child of the VBox in the top region of the root
        // BorderPane.
        MenuBar menuBar = (MenuBar) ((VBox) root.getTop()).getChildren().get(0);
        // Only items with an action count, and the item labeled Изход is filtered out so the loop
        // never fires it.
        List<MenuItem> items = menuBar.getMenus().stream().flatMap(m -> m.getItems().stream())
                .filter(i -> i.getOnAction() != null && !i.getText().equals("Изход")).collect(Collectors.toList());
        assertEquals(13, items.size());
        for (MenuItem item : items) {
            assertTrue(item.isVisible(), item.getText());
            // runLater does not wait for the action to return, so an action that stays busy while
            // its dialog is open does not hold up this loop.
            Platform.runLater(item::fire);
            // Polls every 100 ms for up to 10 seconds until a showing window other than the main
            // stage appears.
            long end = System.currentTimeMillis() + 10000;
            List<Window> opened;
            do {
                Thread.sleep(100);
                opened = fx(() -> Window.getWindows().stream().filter(w -> w != stage && w.isShowing()).collect(Collectors.toList()));
            } while (opened.isEmpty() && System.currentTimeMillis() < end);
            assertTrue(!opened.isEmpty(), "no dialog from " + item.getText());
            // The lambda below cannot capture opened because the loop reassigns it, so it gets an
            // effectively final copy.
            List<Window> windows = opened;
            fx(() -> {
                windows.forEach(Window::hide);
                return null;
            });
        }
    }

}
