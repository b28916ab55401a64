/*
 * Tests of the settings window, found as the open window whose root is a StackPane. One test fills
 * in the fields, fires the default button, and checks the stored properties, the main view and the
 * Java proxy system properties. The other changes a field and fires the cancel button, checking
 * that nothing was stored. Values changed by saving are restored at the end so later tests see the
 * earlier settings.
 */
package mp3tag;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.stage.Window;

import mp3tag.property.PropertyFileHandler;
import mp3tag.settings.proxy.ProxyHandler;
import mp3tag.settings.proxy.ProxySettings;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The settings dialog: saving stores and applies the values, cancel changes nothing.
 */
class SettingsTest extends FxTestSupport {

    /**
     * The singleton the program reads, so the test can check stored values and reset them.
     */
    private static final PropertyFileHandler properties = PropertyFileHandler.getInstance();

    @Test
    void savedSettingsAreStoredAndTheProxyIsApplied() throws Exception {
        Parent dialog = openSettings();
        fx(() -> {
            ((ComboBox<String>) dialog.lookup("#saveFormat")).setValue("$title ($artist)");
            ((CheckBox) dialog.lookup("#includeSubfolders")).setSelected(true);
            ((TextField) dialog.lookup("#httpProxyUrl")).setText("proxy.example");
            ((TextField) dialog.lookup("#httpProxyPort")).setText("3128");
            ((TextField) dialog.lookup("#proxyUsername")).setText("max");
            ((TextField) dialog.lookup("#proxyPassword")).setText("geheim");
            // Save is found as the default button, not by its text.
            dialog.lookupAll(".button").stream().map(node -> (Button) node).filter(Button::isDefaultButton).findFirst().orElseThrow().fire();
        });
        assertEquals("$title ($artist)", properties.getProperty("SaveFormat"));
        // Saving also updates the save-format box in the main view.
        assertEquals("$title ($artist)", ((ComboBox<?>) node("saveFormat")).getValue());
        assertEquals("true", properties.getProperty("includeSubfolders"));
        // The proxy host is applied to the Java system properties right away.
        assertEquals("proxy.example", System.getProperty("http.proxyHost"));
        // The password is not stored as typed, but reading the settings back through ProxyHandler
        // returns it unchanged.
        assertNotEquals("geheim", properties.getProperty("proxyPassword"));
        ProxySettings stored = ProxyHandler.getProxySettingsFromPropertyFile();
        assertEquals("geheim", stored.getProxyPassword());
        assertEquals("3128", stored.getHttpPort());

        // Settings with all values null remove the proxy host from the system properties.
        ProxyHandler.setProxySetting(new ProxySettings(null, null, null, null, null, null));
        assertNull(System.getProperty("http.proxyHost"));
        // Resets the save format to the third preset, in the properties and in the main view.
        properties.setProperty("SaveFormat", IController.SAVE_FORMATES[2]);
        properties.setProperty("includeSubfolders", "false");
        fx(() -> ((ComboBox<String>) node("saveFormat")).setValue(IController.SAVE_FORMATES[2]));
    }

    @Test
    void cancelChangesNothing() throws Exception {
        Parent dialog = openSettings();
        String saveFormat = properties.getProperty("SaveFormat");
        fx(() -> {
            ((ComboBox<String>) dialog.lookup("#saveFormat")).setValue("$title");
            // Cancel is found as the cancel button, not by its text.
            dialog.lookupAll(".button").stream().map(node -> (Button) node).filter(Button::isCancelButton).findFirst().orElseThrow().fire();
        });
        assertEquals(saveFormat, properties.getProperty("SaveFormat"));
        // After cancel, no settings window is left open.
        assertTrue(window(StackPane.class).isEmpty());
    }

    /**
     * Opens the settings from the menu, polls until the window appears, and returns its root for
     * lookups by id. A failure while polling counts as not open yet.
     */
    private static Parent openSettings() throws Exception {
        later(() -> menuItem(text("menuBarSettings")).fire());
        waitFor("settings dialog", () -> {
            try {
                return window(StackPane.class).isPresent();
            } catch (Exception e) {
                return false;
            }
        });
        Window window = window(StackPane.class).orElseThrow();
        return window.getScene().getRoot();
    }
}
