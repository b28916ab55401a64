/*
 * Starts the JavaFX toolkit and the program's main window once per test run and gives tests
 * synchronous access to them. onFx runs a task on the FX thread and blocks the test thread for its
 * result; fx and later are its no-result and no-wait forms, and waitFor polls a condition from the
 * test thread. dialog, press, node, table and menuItem find controls in the live scene, while mp3,
 * loadFolder, select and read prepare files and feed them into the main table. closeDialogs closes
 * extra windows after each test.
 */
package mp3tag;

import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v23Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.property.PropertyFileHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the program once for all tests (settings in target/test-home, services from the stub
 * server) and drives it: its nodes, menus and dialogs.
 */
public abstract class FxTestSupport {

    /**
     * One silent MPEG-1 layer III frame of 128 kbit/s at 44.1 kHz: a header and 413 zero bytes.
     */
    private static final byte[] FRAME = new byte[417];
    private static boolean started;

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0x44;
    }

    @BeforeAll
    static void startProgram() throws Exception {
        if (started) {
            return;
        }
        started = true;
        // Removes settings from earlier runs before any property is written. Paths are deleted in
        // reverse order so that files go before the folders holding them.
        Path settings = Path.of(System.getProperty("user.home"), ".mp3TagsForTracks");
        if (Files.exists(settings)) {
            try (Stream<Path> files = Files.walk(settings)) {
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        // Written before Main starts, so it reads these values when it starts.
        PropertyFileHandler properties = PropertyFileHandler.getInstance();
        properties.setProperty("firstStart", "false");
        properties.setProperty("startCounter", "1");
        properties.setProperty("LastUpdateCheck", LocalDate.now().toString());
        properties.setProperty("latestVersion", "3.2.0");
        properties.setProperty("lastMessageDate", "2999-01-01 00:00:00");
        properties.setProperty("sendErrorData", "false");
        // The toolkit starts with an empty startup action; Main is then built on the FX thread
        // with a new Stage of its own.
        Platform.startup(() -> { });
        onFx(() -> {
            new Main().start(new Stage());
            return null;
        });
    }

    /**
     * Any throwable from the callable is passed on through the future, so get throws
     * ExecutionException, and it throws TimeoutException after 30 seconds. Calling it from the FX
     * thread would wait out the full timeout, since the queued task only runs after the current
     * one ends.
     */
    static <T> T onFx(Callable<T> callable) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(callable.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    static void fx(Runnable action) throws Exception {
        onFx(() -> {
            action.run();
            return null;
        });
    }

    /**
     * Runs the action on the FX thread without waiting, for actions that open a dialog.
     */
    static void later(Runnable action) {
        // fx would wait for the action to return, but an action that opens a dialog and waits on
        // it returns only once the dialog is closed, which the test can do only after fx has come
        // back.
        Platform.runLater(action);
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times at 50 ms, about 15 seconds, then fails listing the header texts of
        // dialog windows to show what was open.
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("Timed out waiting for " + what + "; open dialogs: " + Window.getWindows().stream()
                .filter(window -> window.getScene().getRoot() instanceof DialogPane)
                .map(window -> ((DialogPane) window.getScene().getRoot()).getHeaderText()).collect(Collectors.toList()));
    }

    /**
     * @return the shown dialog whose texts contain the text
     */
    static DialogPane dialog(String text) throws Exception {
        // A one-element array lets the lambda hand out the pane it found.
        DialogPane[] found = new DialogPane[1];
        waitFor("dialog " + text, () -> {
            try {
                // Windows are read on the FX thread, and a checked exception is rethrown unchecked
                // because BooleanSupplier cannot throw. A pane matches when its header, content
                // text and content node texts, joined with |, contain the text; a null header
                // joins as "null".
                found[0] = onFx(() -> Window.getWindows().stream().filter(Window::isShowing)
                        .map(window -> window.getScene().getRoot())
                        .filter(root -> root instanceof DialogPane).map(root -> (DialogPane) root)
                        .filter(pane -> (pane.getHeaderText() + "|" + pane.getContentText() + "|" + textsOf(pane)).contains(text))
                        .findFirst().orElse(null));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * The texts of the labels and fields in the dialog's content.
     */
    static String textsOf(DialogPane pane) {
        // lookupAll("*") returns the content node and every node below it. Nodes of other types
        // map to null and are dropped, and the rest are joined with |; a pane without content
        // gives an empty string.
        return pane.getContent() == null ? "" : pane.getContent().lookupAll("*").stream()
                .map(node -> node instanceof Text ? ((Text) node).getText()
                        : node instanceof Labeled ? ((Labeled) node).getText()
                        : node instanceof TextInputControl ? ((TextInputControl) node).getText() : null)
                .filter(Objects::nonNull).collect(Collectors.joining("|"));
    }

    /**
     * Presses the button and waits until the code that opened the dialog has gone on.
     */
    static void press(DialogPane pane, ButtonType buttonType) throws Exception {
        fx(() -> ((Button) pane.lookupButton(buttonType)).fire());
        // The empty task runs only after what the button's fire queued on the FX thread before it.
        fx(() -> { });
    }

    @AfterEach
    void closeDialogs() throws Exception {
        // Windows are collected into a list before closing, since closing a window takes it out of
        // the window list being streamed; the main stage stays open.
        fx(() -> Window.getWindows().stream().filter(window -> window != Main.getStage() && window instanceof Stage)
                .collect(Collectors.toList()).forEach(window -> ((Stage) window).close()));
    }

    static void press(DialogPane pane, String buttonText) throws Exception {
        // Matches a button type by its exact text, for dialogs with their own buttons; orElseThrow
        // fails when none matches.
        ButtonType buttonType = onFx(() -> pane.getButtonTypes().stream()
                .filter(type -> type.getText().equals(buttonText)).findFirst().orElseThrow());
        press(pane, buttonType);
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T node(String id) {
        // Looks up the CSS id in the main scene and gives null when it is absent. The unchecked
        // cast fails only where the result is used as the wrong type.
        return (T) Main.getStage().getScene().lookup("#" + id);
    }

    static TableView<Mp3TableFile> table() {
        // The main table is the node with id dragndroparea.
        return node("dragndroparea");
    }

    /**
     * @return the menu item of the menu bar with that text or id
     */
    static MenuItem menuItem(String textOrId) {
        MenuBar menuBar = (MenuBar) Main.getStage().getScene().lookup(".menu-bar");
        // Walks every menu of the bar, nested menus included through itemsOf, and matches either
        // the visible text or the id.
        return menuBar.getMenus().stream().flatMap(FxTestSupport::itemsOf)
                .filter(item -> textOrId.equals(item.getText()) || textOrId.equals(item.getId()))
                .findFirst().orElseThrow(() -> new AssertionError("no menu item " + textOrId));
    }

    private static Stream<MenuItem> itemsOf(Menu menu) {
        // A submenu is returned itself and then followed by its items, recursively.
        return menu.getItems().stream().flatMap(item -> item instanceof Menu
                ? Stream.concat(Stream.of(item), itemsOf((Menu) item)) : Stream.of(item));
    }

    static String text(String key) {
        // Keys are looked up in the controller's bundle, so expected texts follow the program's
        // language; an unknown key throws MissingResourceException.
        return Controller.resourceBundle.getString(key);
    }

    /**
     * Writes an MP3 file of silent frames with ID3v1 and ID3v2 tags.
     */
    static Path mp3(Path folder, String name, String artist, String title, String album, String track) throws Exception {
        // Mp3File reads from a file, so the bare frames are written to a temporary file first and
        // the tagged result is saved under the target name.
        Path raw = Files.createTempFile("raw", ".mp3");
        try (var out = Files.newOutputStream(raw)) {
            // 200 frames of 1152 samples at 44100 Hz are about 5.2 seconds; 417 bytes each follow
            // from 144 × 128000 / 44100 ≈ 417.96, rounded down.
            for (int i = 0; i < 200; i++) {
                out.write(FRAME);
            }
        }
        Mp3File mp3File = new Mp3File(raw);
        ID3v23Tag tag = new ID3v23Tag();
        tag.setArtist(artist);
        tag.setTitle(title);
        tag.setAlbum(album);
        tag.setTrack(track);
        // The ID3v1 tag carries only the artist; title, album and track are in the ID3v2.3 tag.
        ID3v1Tag v1Tag = new ID3v1Tag();
        v1Tag.setArtist(artist);
        mp3File.setId3v1Tag(v1Tag);
        mp3File.setId3v2Tag(tag);
        Path file = folder.resolve(name);
        mp3File.save(file.toString());
        // The temporary raw file is removed once the tagged copy exists.
        Files.delete(raw);
        return file;
    }

    /**
     * Reads the folder through the refresh button, as after choosing it.
     */
    static void loadFolder(Path folder, int expectedFiles) throws Exception {
        onFx(() -> {
            // Clearing the items first keeps the wait below from passing on rows left from the
            // previous load, such as three old rows when three new ones are expected.
            table().getSelectionModel().clearSelection();
            table().getItems().clear();
            ((TextField) node("currentDirectory")).setText(folder.toString());
            ((Button) node("refreshMp3Table")).fire();
            return null;
        });
        waitFor(expectedFiles + " files in the table", () -> table().getItems().size() == expectedFiles);
        // Lets the FX work queued by the load finish before the test goes on.
        fx(() -> { });
    }

    /**
     * Selects the rows and waits until the form shows the first of them.
     */
    static void select(int... rows) throws Exception {
        onFx(() -> {
            // Clearing first makes the selection exactly the given rows, selected in the given
            // order.
            table().getSelectionModel().clearSelection();
            for (int row : rows) {
                table().getSelectionModel().select(row);
            }
            return null;
        });
        // A fixed pause lets the form react, then an empty FX task flushes what it queued.
        Thread.sleep(300);
        onFx(() -> null);
    }

    static Mp3File read(Path file) throws Exception {
        // Reads the file from disk on every call, so the result shows what the program saved.
        return new Mp3File(file);
    }

    static List<String> fileNames(Path folder) throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            // File names only, in plain text order.
            return files.map(path -> path.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    static Optional<Window> window(Class<?> rootType) throws Exception {
        // The first showing window other than the main stage whose scene root is of the given
        // type.
        return onFx(() -> Window.getWindows().stream().filter(Window::isShowing)
                .filter(window -> rootType.isInstance(window.getScene().getRoot()) && window != Main.getStage()).findFirst());
    }
}
