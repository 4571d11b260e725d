package com.norbemex.poc.cancellation;

import com.google.gson.Gson;
import com.norbemex.poc.cancellation.event.HostServiceEvent;
import com.norbemex.poc.security.DirectoryWatcher;
import com.norbemex.poc.security.LicenseReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * Application entry point.
 *
 */
@SuppressWarnings("UseOfSystemOutOrSystemErr")
public class Cancellacion extends Application {
  /**
   * Document Name.
   */
  public static final String DOCUMENT_NAME = "Сторниране";
  /**
   * App name.
   */
  public static final String APP_NAME = "POC";
  /**
   * App version.
   */
  public static final String APP_VERSION;
  /**
   * POC folder in files storage.
   */
  public static final Path MAIN_FOLDER;
  /**
   * Folder with licenses.
   */
  public static final Path LICENSE_FOLDER;

  /**
   * Properties.
   */
  private static final Properties properties;
  /**
   * Single-thread executor.
   */
  private static final ExecutorService executor = Executors.newSingleThreadExecutor();

  static {
    // Fonts are registered once, at class load, so any glyph font these files hold is available
    // before the FXML in start() is loaded. The 16.0 is only the size of the returned Font, which
    // is discarded; a missing resource makes loadFont return null rather than throw.
    Font.loadFont(Cancellacion.class.getResourceAsStream("/com/norbemex/poc/cancellation/MaterialIcons-Regular.ttf"), 16.0);
    Font.loadFont(Cancellacion.class.getResourceAsStream("/com/norbemex/poc/cancellation/MaterialIconsOutlined-Regular.otf"), 16.0);
    //noinspection SpellCheckingInspection
    Font.loadFont(Cancellacion.class.getResourceAsStream("/com/norbemex/poc/cancellation/MaterialIconsRound-Regular.otf"), 16.0);
    //noinspection SpellCheckingInspection
    Font.loadFont(Cancellacion.class.getResourceAsStream("/com/norbemex/poc/cancellation/MaterialIconsSharp-Regular.otf"), 16.0);
    //noinspection SpellCheckingInspection
    Font.loadFont(Cancellacion.class.getResourceAsStream("/com/norbemex/poc/cancellation/MaterialIconsTwoTone-Regular.otf"), 16.0);

    // The version comes from the module descriptor, so the app must run as a named module; the
    // fallback text covers a module built without a version.
    APP_VERSION = Cancellacion.class.getModule().getDescriptor().rawVersion().orElse("UNKNOWN VERSION");
    // All per-user state lives under the user home folder; the license folder is created below it
    // at startup.
    MAIN_FOLDER = new File(System.getProperty("user.home"), ".norbemex").toPath();
    LICENSE_FOLDER = MAIN_FOLDER.resolve("keys");
    //noinspection ResultOfMethodCallIgnored
    LICENSE_FOLDER.toFile().mkdirs();
    // Falls back to an empty set when the file is missing or unreadable (message only logged) or
    // when Gson yields null, e.g. for an empty file.
    Properties loadedProperties = null;
    File configFile = new File(MAIN_FOLDER.toFile(), "config.json");
    try (InputStream inputStream = new FileInputStream(configFile)){
      String jsonString = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
      loadedProperties = new Gson().fromJson(jsonString, Properties.class);
    } catch (IOException e) {
      System.err.println(e.getMessage());
    }
    if (loadedProperties == null) {
      loadedProperties = new Properties();
    }
    properties = loadedProperties;
  }

  /**
   * Set selected value of specified key.
   * @param key    Key name.
   * @param value  Selected value of specified key.
   * @param <T>    Type of value.
   */
  public static <T> void setProperty(String key, T value) {
    // A null value removes the key, so it is dropped from the file saved at shutdown; any other
    // value is stored as its toString().
    if (value == null) {
      properties.remove(key);
    } else {
      properties.setProperty(key, value.toString());
    }
  }

  /**
   * Get selected value of specified key.
   * @param key  Key name.
   * @return Selected value of specified key.
   */
  public static String getProperty(String key) {
    return properties.getProperty(key);
  }

  /**
   * Get all properties.
   * @return Properties.
   */
  public static Properties getProperties() {
    // Returns the live object, not a copy; changes made through it are saved by the shutdown hook.
    return properties;
  }

  /**
   * Start a daemon {@link DirectoryWatcher} thread on the license folder.
   *
   * @throws Exception on errors.
   */
  @Override
  public void init() throws Exception {
    // Runs before start(). The watcher thread is a daemon, so it never keeps the JVM alive after
    // the JavaFX toolkit exits.
    LicenseReader licenseReader = new LicenseReader();
    DirectoryWatcher directoryWatcher = new DirectoryWatcher(LICENSE_FOLDER);
    directoryWatcher.setLicenseReader(licenseReader);
    Thread thread = new Thread(directoryWatcher);
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Load the main frame, configure the product icons and event handlers,
   * and show the stage.
   *
   * @param stage JavaFX stage.
   * @throws Exception on errors.
   */
  @Override
  public void start(Stage stage) throws Exception {
    final FXMLLoader loader = new FXMLLoader();
    loader.setLocation(getClass().getResource("/com/norbemex/poc/cancellation/borderpane_mainframe.fxml"));
    final Parent root = loader.load();
    final MainFrame controller = loader.getController();
    controller.setMainStage(stage);

    // Several icon sizes let the platform pick the closest match for title bar and taskbar.
    stage.getIcons().setAll(
      new Image(getClass().getResourceAsStream("/com/norbemex/poc/cancellation/mipmap-mdpi/ic_launcher.png")),
      new Image(getClass().getResourceAsStream("/com/norbemex/poc/cancellation/mipmap-hdpi/ic_launcher.png")),
      new Image(getClass().getResourceAsStream("/com/norbemex/poc/cancellation/mipmap-xhdpi/ic_launcher.png")),
      new Image(getClass().getResourceAsStream("/com/norbemex/poc/cancellation/mipmap-xxhdpi/ic_launcher.png")),
      new Image(getClass().getResourceAsStream("/com/norbemex/poc/cancellation/mipmap-xxxhdpi/ic_launcher.png")));

    stage.addEventHandler(HostServiceEvent.OPEN_LICENSE_FOLDER, e -> getHostServices().showDocument(LICENSE_FOLDER.toString()));
    stage.addEventHandler(HostServiceEvent.OPEN_HOME_PAGE, e -> getHostServices().showDocument("https://poc.vendor.example/"));
    // Added with addEventHandler, so it still runs alongside the onCloseRequest set by MainFrame.
    // shutdownNow interrupts the running task and drops queued ones.
    stage.addEventHandler(WindowEvent.WINDOW_CLOSE_REQUEST, e -> executor.shutdownNow());
    // For example "Сторниране - POC 1.0" when the module version is 1.0.
    stage.setTitle(String.format("%s - %s %s", DOCUMENT_NAME, APP_NAME, APP_VERSION));
    stage.setScene(new Scene(root, 800, 600));
    stage.setMinWidth(400);
    stage.setMinHeight(300);
    stage.show();
  }

  /**
   * Get single executor.
   * @return Single executor.
   */
  public static Executor getExecutor() {
    // One worker thread, so submitted tasks run one at a time in submission order.
    return executor;
  }

  /**
   * Set the format locale, register a shutdown hook that saves the properties
   * to the user folder, and start the JavaFX subsystem.
   *
   * @param args command line arguments
   */
  public static void main(String[] args) {
    // Only the FORMAT category changes; number and date formatting become Bulgarian while the
    // display locale is left as is.
    Locale locale = new Locale("bg", "BG");
    Locale.setDefault(Locale.Category.FORMAT, locale);

    // Registered before launch so the settings are written on any normal JVM exit; the file is
    // overwritten as a whole. A killed process skips this hook.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      File configFile = new File(MAIN_FOLDER.toFile(), "config.json");
      try (FileOutputStream fileOutputStream = new FileOutputStream(configFile)){
        fileOutputStream.write(new Gson().toJson(properties).getBytes(StandardCharsets.UTF_8));
        fileOutputStream.flush();
      } catch (IOException e) {
        System.err.println(e.getMessage());
      }
    }));
    // Blocks until the JavaFX application exits.
    launch(args);
  }

}
