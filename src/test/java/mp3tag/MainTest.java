/*
 * Tests of the main window's jobs, run against the one shared stage and the PropertyFileHandler
 * singleton, so settings changed here stay for the other test classes. Actions that open a modal
 * dialog are fired through later, while direct state changes go through onFx or fx. dialog and
 * press then find the open dialog by its text and answer it, and waitFor polls until the view
 * shows the expected result. Each test that switches the language or theme puts it back to English
 * or the light theme before it ends, so later tests find the English headers and default
 * stylesheet.
 */
package mp3tag;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;

import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import mp3tag.property.PropertyFileHandler;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The start of the program and the jobs of its window: wizard, theme, language, dialogs, quit.
 */
class MainTest extends FxTestSupport {

    @Test
    void startShowsTheMainWindow() throws Exception {
        assertTrue(Main.getStage().isShowing());
        // Every column listed in TABLE_COLUMNS_ALL is shown in the table after start.
        assertEquals(IController.TABLE_COLUMNS_ALL.length, table().getColumns().size());
        assertNotNull(node("artistFin"));
        assertNotNull(node("musicPlayerPlay"));
        // The start counter reads 2 here; ServicesTest sets it back to 2 after its tenth-start
        // check, so the tests agree on this value.
        assertEquals("2", PropertyFileHandler.getInstance().getProperty("startCounter"));
    }

    @Test
    void firstStartWizardChoosesTheLanguageAndStaysAwayWhenUnticked() throws Exception {
        // Setting the flag before reloading makes loadView open the first-start wizard.
        PropertyFileHandler.getInstance().setProperty("firstStart", "true");
        onFx(() -> {
            Main.getInstance().loadView(Locale.getDefault());
            return null;
        });
        // The wizard is found by its header text from the resource bundle, so the lookup follows
        // the current language.
        DialogPane wizard = dialog(text("wizard.header"));
        // The wizard's controls are reached by style class: German is chosen and the box is
        // unticked, so the wizard should not come back.
        onFx(() -> {
            ((ChoiceBox<String>) wizard.lookup(".choice-box")).setValue("de");
            ((CheckBox) wizard.lookup(".check-box")).setSelected(false);
            return null;
        });
        press(wizard, ButtonType.OK);
        // The first column header turning German shows that OK applied the chosen language and
        // reloaded the view.
        waitFor("German view", () -> "Dateiname".equals(table().getColumns().get(0).getText()));
        // The unticked box is stored as firstStart false.
        assertEquals("false", PropertyFileHandler.getInstance().getProperty("firstStart"));

        // A second load with the flag now false.
        onFx(() -> {
            Main.getInstance().loadView(Locale.getDefault());
            return null;
        });
        // The absence of a dialog cannot be polled for, so a fixed wait gives a wizard time to
        // appear.
        Thread.sleep(500);
        // Any open dialog window is mapped to its header text, and an empty Optional means no
        // dialog is open at all.
        assertEquals(Optional.empty(), window(DialogPane.class).map(w -> ((DialogPane) w.getScene().getRoot()).getHeaderText()), "the wizard stays away");
        // Back to English so later tests can match the English texts.
        switchLanguage("en", "File name");
    }

    @Test
    void themeSwitchIsAnnouncedAndKept() throws Exception {
        onFx(() -> {
            menuItem(text("menu.view.theme.dark")).fire();
            return null;
        });
        // The theme stylesheet sits at index 0 of the scene's stylesheets.
        assertTrue(Main.getStage().getScene().getStylesheets().get(0).endsWith("fxml/darkTheme.css"));
        // The theme is kept as the stylesheet's file name under the key Theme.
        assertEquals("darkTheme.css", PropertyFileHandler.getInstance().getProperty("Theme"));
        onFx(() -> {
            // Switching back to light leaves the default stylesheet for the following tests.
            menuItem(text("menu.view.theme.light")).fire();
            return null;
        });
        assertTrue(Main.getStage().getScene().getStylesheets().get(0).endsWith("fxml/theme.css"));
    }

    @Test
    void languageSwitchReloadsTheViewWithTheSameFolder() throws Exception {
        Path folder = Files.createTempDirectory("language");
        mp3(folder, "a.mp3", "A", "B", "C", "1");
        // The folder is loaded and one row is expected for its one file.
        loadFolder(folder, 1);
        // The stage is kept so the test can check that the language switch replaced it.
        Window previousWindow = Main.getStage();
        switchLanguage("de", "Dateiname");
        // The language switch builds a new window, and the old stage must be closed.
        assertFalse(previousWindow.isShowing(), "the previous view's window, with its shortcuts, is gone");
        // The path field and the row count show the reload reopened the same folder.
        waitFor("folder kept", () -> folder.toString().equals(((TextField) node("currentDirectory")).getText())
                && table().getItems().size() == 1);
        assertEquals("de", PropertyFileHandler.getInstance().getProperty("Language"));
        switchLanguage("en", "File name");
    }

    @Test
    void aboutAndSaveFormatHelpDialogsOpen() throws Exception {
        later(() -> menuItem(text("about.title")).fire());
        // The about dialog is found by the program name and version in its text.
        press(dialog("Mp3TagsForTracks v3.2.0"), ButtonType.CLOSE);
        later(() -> menuItem(text("settingsSaveFormatVariables.moreInfos.title")).fire());
        DialogPane help = dialog(text("settingsSaveFormatVariables.moreInfos.content.numbers.title"));
        // The help dialog lists the tracknr0 save-format variable among its texts.
        assertTrue(textsOf(help).contains("tracknr0"));
        press(help, ButtonType.CLOSE);
    }

    @Test
    void quitAsksFirstWhenAFileHasUnsavedChanges() throws Exception {
        Path folder = Files.createTempDirectory("quit");
        mp3(folder, "a.mp3", "A", "B", "C", "1");
        loadFolder(folder, 1);
        onFx(() -> {
            // Marking the row as changed makes quitting ask about unsaved files.
            table().getItems().get(0).setChanged();
            return null;
        });
        later(() -> menuItem(text("menu.file.quit")).fire());
        // Answering no to the unsaved-files question keeps the program open.
        press(dialog(text("information.unsaveFiles.content")), text("information.unsaveFiles.button.no"));
        assertTrue(Main.getStage().isShowing());
        // The changed row is cleared so it does not stay in the shared table for later tests.
        fx(() -> table().getItems().clear());
    }

    /**
     * Fires the menu item whose text is the language code, then polls until the first column
     * header shows the given text, which proves the view was reloaded in that language.
     */
    private static void switchLanguage(String code, String firstColumn) throws Exception {
        onFx(() -> {
            menuItem(code).fire();
            return null;
        });
        waitFor("view in " + code, () -> {
            TableColumn<?, ?> column = table().getColumns().get(0);
            return firstColumn.equals(column.getText());
        });
    }
}
