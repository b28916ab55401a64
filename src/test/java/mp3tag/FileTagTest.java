/*
 * Drives the running program end to end against real MP3 files in a fresh temporary folder. Each
 * test starts from three tagged files loaded into the shared main table. It then works the form,
 * save buttons, tool menus, context menu, player and keyboard as a user would, and checks the
 * result on disk with mp3agic or in the table's items. All UI access goes through the FX-thread
 * helpers of FxTestSupport; actions that open a dialog are queued with later and answered with
 * dialog and press. Rows are found by filename because sorting, renaming and reloading change
 * their order.
 */
package mp3tag;

import com.mpatric.mp3agic.Mp3File;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TextField;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.Window;

import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.property.PropertyFileHandler;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Reading, showing, editing and saving MP3 files through the main window.
 */
class FileTagTest extends FxTestSupport {

    /**
     * Fresh temporary folder for each test, created in createFiles; renamed and newly written
     * files land here.
     */
    private Path folder;

    /**
     * The three names sort differently as plain text (1, 10, 2) and naturally (1, 2, 10). Track 1
     * alone has another artist, so selecting it with a second row gives differing tags. Subfolders
     * are switched off before every load because one test turns them on, and the wait on the save
     * format covers tests whose expected filenames come from it.
     */
    @BeforeEach
    void createFiles() throws Exception {
        folder = Files.createTempDirectory("files");
        mp3(folder, "Track 10.mp3", "Band", "Ten", "Album", "10");
        mp3(folder, "Track 2.mp3", "Band", "Two", "Album", "2");
        mp3(folder, "Track 1.mp3", "Other", "One", "Album", "1");
        PropertyFileHandler.getInstance().setProperty("includeSubfolders", "false");
        loadFolder(folder, 3);
        waitFor("save format", () -> ((ComboBox<?>) node("saveFormat")).getValue() != null);
    }

    @Test
    void unreadableFileIsNamedAndTheOthersLoad() throws Exception {
        // A file holding plain text instead of MP3 data: loading must report it in a dialog naming
        // its full path while the three good files still arrive, hence the count of 3.
        Files.writeString(folder.resolve("broken.mp3"), "no mp3");
        Path subfolder = Files.createDirectory(folder.resolve("sub"));
        mp3(subfolder, "Deep.mp3", "Band", "Deep", "Album", "4");
        loadFolder(folder, 3);
        press(dialog(folder.resolve("broken.mp3").toString()), ButtonType.OK);

        // While includeSubfolders was false the file in sub was skipped and the count stayed 3;
        // with it on, the count becomes 4 and the broken file is reported again.
        PropertyFileHandler.getInstance().setProperty("includeSubfolders", "true");
        loadFolder(folder, 4);
        press(dialog(folder.resolve("broken.mp3").toString()), ButtonType.OK);
    }

    @Test
    void selectionFillsTheForm() throws Exception {
        select(rowOf("Track 2.mp3"));
        // The form shows the one selected file's values; its title appears in both songFin and
        // song.
        assertEquals("Band", FxTestSupport.<TextField>node("artistFin").getText());
        assertEquals("Two", FxTestSupport.<TextField>node("songFin").getText());
        assertEquals("Two", FxTestSupport.<TextField>node("song").getText());

        // The artists differ (Band and Other), so that field shows the placeholder, while the
        // shared album "Album" is shown as is.
        select(rowOf("Track 2.mp3"), rowOf("Track 1.mp3"));
        assertEquals(Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS, FxTestSupport.<TextField>node("artistFin").getText());
        assertEquals("Album", FxTestSupport.<TextField>node("albumFin").getText());
    }

    @Test
    void editedTagsAreSavedUnderTheSaveFormat() throws Exception {
        select(rowOf("Track 2.mp3"));
        // Editing the field and firing save in one FX task makes the save see the edited artist.
        fx(() -> {
            FxTestSupport.<TextField>node("artistFin").setText("New Band");
            FxTestSupport.<Button>node("saveMp3TagsBtn").fire();
        });
        // The expected name is track 2 padded to 02, then artist and title, as the save format
        // chosen in createFiles lays them out.
        Path saved = folder.resolve("02 New Band - Two.mp3");
        waitFor("saved file", () -> Files.exists(saved));
        assertEquals("New Band", read(saved).getId3v2Tag().getArtist());
        // The file is renamed, not copied: the old name is gone from the folder.
        assertFalse(Files.exists(folder.resolve("Track 2.mp3")));
        // Polled because the table item may take the new name only after the file exists.
        waitFor("table shows the new name", () -> table().getItems().stream().anyMatch(f -> f.getFilename().equals("02 New Band - Two.mp3")));

        // a save that can't write the new name keeps the file
        Files.createDirectories(folder.resolve("10 Band - Ten.mp3").resolve("taken"));
        select(rowOf("Track 10.mp3"));
        fx(() -> FxTestSupport.<Button>node("saveMp3TagsBtn").fire());
        // The target name is taken by a non-empty folder, so the rename fails. The error dialog
        // must be acknowledged, and the file then still sits under its old name with its old
        // title.
        press(dialog(text("error.savingFile.message")), ButtonType.OK);
        assertEquals("Ten", read(folder.resolve("Track 10.mp3")).getId3v2Tag().getTitle());
    }

    @Test
    void editingSeveralFilesWritesTheFieldIntoEachAndSaveAllSavesThem() throws Exception {
        // One album edit with two rows selected goes into both files. Selecting Track 1 afterwards
        // means Save all is pressed while neither changed file is selected.
        select(rowOf("Track 2.mp3"), rowOf("Track 10.mp3"));
        fx(() -> FxTestSupport.<TextField>node("albumFin").setText("Best Of"));
        select(rowOf("Track 1.mp3"));
        fx(() -> FxTestSupport.<Button>node("saveAllBtn").fire());
        // Both new names follow the save format: track padded to two digits, artist Band, title.
        waitFor("both saved", () -> Files.exists(folder.resolve("02 Band - Two.mp3")) && Files.exists(folder.resolve("10 Band - Ten.mp3")));
        assertEquals("Best Of", read(folder.resolve("10 Band - Ten.mp3")).getId3v2Tag().getAlbum());
        // The album edit leaves the other tag fields as they were.
        assertEquals("Band", read(folder.resolve("10 Band - Ten.mp3")).getId3v2Tag().getArtist());
        assertTrue(Files.exists(folder.resolve("Track 1.mp3")), "an unchanged file is not saved");
    }

    @Test
    void aNewCoverIsWrittenIntoAFileThatHadNone() throws Exception {
        // Track 1 was written by mp3 without any cover image.
        select(rowOf("Track 1.mp3"));
        fx(() -> {
            // A 20 by 20 image with one red pixel stands for the chosen picture. Setting it and
            // raising the changed flag before the save, in the same FX task, makes that save write
            // it.
            WritableImage image = new WritableImage(20, 20);
            image.getPixelWriter().setColor(3, 3, Color.RED);
            // what the cover's file chooser does with the chosen image
            CoverImageHandler.getInstance().setCoverImage(image);
            CoverImageHandler.getInstance().setAlbumCoverChanged(true);
            FxTestSupport.<Button>node("saveMp3TagsBtn").fire();
        });
        // Saved under the format's name: track 1 as 01, artist Other, title One.
        Path saved = folder.resolve("01 Other - One.mp3");
        waitFor("saved file", () -> Files.exists(saved));
        assertNotNull(read(saved).getId3v2Tag().getAlbumImage());
    }

    @Test
    void filterNarrowsAndSortIsNatural() throws Exception {
        // Lowercase "other" still keeps Track 1, whose artist is Other, and drops both Band files.
        fx(() -> FxTestSupport.<TextField>node("filterSongInput").setText("other"));
        assertEquals(List.of("Track 1.mp3"), names());
        fx(() -> FxTestSupport.<TextField>node("filterSongInput").setText(""));
        fx(() -> {
            // Column 0 is the filename column while the default column order holds;
            // movedColumnStaysAfterReload puts that order back.
            TableColumn<Mp3TableFile, ?> filename = table().getColumns().get(0);
            table().getSortOrder().setAll(List.of(filename));
        });
        // Natural order compares 2 and 10 as numbers; plain text order would give 1, 10, 2.
        assertEquals(List.of("Track 1.mp3", "Track 2.mp3", "Track 10.mp3"), names());
        fx(() -> {
            // Descending natural order gives 10, 2, 1.
            table().getColumns().get(0).setSortType(TableColumn.SortType.DESCENDING);
            table().sort();
        });
        assertEquals(List.of("Track 10.mp3", "Track 2.mp3", "Track 1.mp3"), names());
        // The table belongs to the program shared by all tests, so the sort order is cleared to
        // leave later tests the loaded order.
        fx(() -> table().getSortOrder().clear());
    }

    @Test
    void movedColumnStaysAfterReload() throws Exception {
        fx(() -> {
            // Moves the title column to the front by removing and reinserting it, as a drag would.
            TableColumn<Mp3TableFile, ?> title = table().getColumns().stream().filter(c -> c.getId().equals("title")).findFirst().orElseThrow();
            table().getColumns().remove(title);
            table().getColumns().add(0, title);
        });
        // The new order is stored at once as column ids joined by |, here title followed by the
        // former first column.
        assertTrue(PropertyFileHandler.getInstance().getProperty("columnOrder").startsWith("title|filename"));
        fx(() -> {
            try {
                // Rebuilds the whole view, so table() below finds a new table built from the
                // stored order.
                Main.getInstance().loadView(Locale.getDefault());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals("title", table().getColumns().get(0).getId());
        // Puts the columns back in the order of TABLE_COLUMNS_ALL, each id ranked by its indexOf
        // in that array. Later tests, which share this program and its stored settings, then see
        // filename at index 0 again.
        fx(() -> table().getColumns().setAll(table().getColumns().sorted((a, b) ->
                List.of(IController.TABLE_COLUMNS_ALL).indexOf(a.getId()) - List.of(IController.TABLE_COLUMNS_ALL).indexOf(b.getId()))));
        // Refills the rebuilt view's table and checks that it shows the three files.
        loadFolder(folder, 3);
    }

    @Test
    void toolsConvertFilenamesAndTags() throws Exception {
        select(rowOf("Track 2.mp3"));
        // Each converter is opened through later because its dialog keeps the FX task that opened
        // it from returning until it closes.
        later(() -> menuItem(text("menu.tools.filenameToTags")).fire());
        DialogPane filenameToTags = dialog(text("converter.dialog.filenameToWrapper.header"));
        // The typed editor text feeds the preview checked below; the value is set afterwards,
        // before OK.
        fx(() -> ((ComboBox<?>) filenameToTags.lookup(".combo-box")).getEditor().setText("$artist $tracknr"));
        assertTrue(textsOf(filenameToTags).contains("Track"), "the preview shows the values");
        fx(() -> ((ComboBox<String>) filenameToTags.lookup(".combo-box")).setValue("$artist $tracknr"));
        // With "$artist $tracknr", the name "Track 2.mp3" splits at the space into artist Track
        // and track 2, without the extension.
        press(filenameToTags, ButtonType.OK);
        // The item is looked up once and kept, because the next converters change this same
        // object.
        Mp3TableFile file = table().getItems().get(rowOf("Track 2.mp3"));
        assertEquals("Track", file.getId3Wrapper().getArtist());
        assertEquals("2", file.getId3Wrapper().getTrack());

        later(() -> menuItem(text("menu.tools.tagToTag")).fire());
        DialogPane tagToTag = dialog(text("converter.dialog.wrapperToWrapper.header"));
        fx(() -> {
            List<ComboBox<String>> boxes = tagToTag.lookupAll(".combo-box").stream().map(n -> (ComboBox<String>) n).collect(Collectors.toList());
            // The first combo box names the field read and the second the field written: the title
            // Two is copied into the album.
            boxes.get(0).setValue("title");
            boxes.get(1).setValue("album");
        });
        press(tagToTag, ButtonType.OK);
        assertEquals("Two", file.getId3Wrapper().getAlbum());

        later(() -> menuItem(text("menu.tools.tagsToFilename")).fire());
        DialogPane tagsToFilename = dialog(text("converter.dialog.wrapperToFilename.header"));
        // "$album by $artist" with album Two and artist Track gives "Two by Track.mp3".
        fx(() -> ((ComboBox<String>) tagsToFilename.lookup(".combo-box")).setValue("$album by $artist"));
        press(tagsToFilename, ButtonType.OK);
        waitFor("renamed", () -> Files.exists(folder.resolve("Two by Track.mp3")));

        // brackets in the format are plain text
        mp3(folder, "(Live) Band - Ten.mp3", "X", "X", "X", "3");
        // The three earlier files, one of them renamed, plus the new one make four.
        loadFolder(folder, 4);
        select(rowOf("(Live) Band - Ten.mp3"));
        later(() -> menuItem(text("menu.tools.filenameToTags")).fire());
        DialogPane withBrackets = dialog(text("converter.dialog.filenameToWrapper.header"));
        // The parentheses must match literally: ($album) takes Live from "(Live)", then artist
        // Band and title Ten come from either side of " - ".
        fx(() -> ((ComboBox<String>) withBrackets.lookup(".combo-box")).setValue("($album) $artist - $title"));
        press(withBrackets, ButtonType.OK);
        Mp3TableFile live = table().getItems().get(rowOf("(Live) Band - Ten.mp3"));
        assertEquals(List.of("Live", "Band", "Ten"), List.of(live.getId3Wrapper().getAlbum(), live.getId3Wrapper().getArtist(), live.getId3Wrapper().getTitle()));
    }

    @Test
    void trackAssistantNumbersTheSelectedFiles() throws Exception {
        // Rows 0 to 2 are all three files in table order, which is the order they are numbered in.
        select(0, 1, 2);
        later(() -> menuItem(text("trackAssistant.header")).fire());
        DialogPane assistant = dialog(text("trackAssistant.startNumber"));
        // The first text field takes the start number, and every check box is ticked.
        fx(() -> {
            ((TextField) assistant.lookup(".text-field")).setText("5");
            assistant.lookupAll(".check-box").forEach(box -> ((CheckBox) box).setSelected(true));
        });
        press(assistant, ButtonType.OK);
        // Starting at 5, the three files get 5, 6 and 7, written with two digits and followed by
        // the total of three after the slash.
        assertEquals(List.of("05/3", "06/3", "07/3"), table().getItems().stream()
                .map(f -> f.getId3Wrapper().getTrack()).collect(Collectors.toList()));
    }

    @Test
    void rightClickMenuCopiesAndPastesTagsAndDeletes() throws Exception {
        // Copies Track 10 (Band, Ten) and pastes it without the title into Track 1, so the artist
        // becomes Band while the title One stays.
        select(rowOf("Track 10.mp3"));
        fire(contextMenu(rowOf("Track 10.mp3")), "dragndroptable.contextmenu.copyTag");
        select(rowOf("Track 1.mp3"));
        fire(contextMenu(rowOf("Track 1.mp3")), "dragndroptable.contextmenu.pasteTagWithoutTitle");
        assertEquals("Band", FxTestSupport.<TextField>node("artistFin").getText());
        assertEquals("One", FxTestSupport.<TextField>node("songFin").getText());

        // Deleting tags empties the item's fields. The save that follows must leave the file
        // without an ID3v2 tag, and the test reads it under its old name, Track 1.mp3.
        fire(contextMenu(rowOf("Track 1.mp3")), "dragndroptable.contextmenu.deleteTags");
        assertNull(table().getItems().get(rowOf("Track 1.mp3")).getTitle());
        fx(() -> FxTestSupport.<Button>node("saveMp3TagsBtn").fire());
        waitFor("saved without tags", () -> {
            try {
                // Reading may fail while the save is still writing the file, which counts as not
                // yet done.
                return !read(folder.resolve("Track 1.mp3")).hasId3v2Tag();
            } catch (Exception stillBeingWritten) {
                return false;
            }
        });

        select(rowOf("Track 2.mp3"));
        ContextMenu menu = contextMenu(rowOf("Track 2.mp3"));
        // Opened with later because the confirmation dialog, which names the file's path, waits
        // for an answer.
        later(() -> item(menu, "dragndroptable.contextmenu.deleteFile").fire());
        press(dialog(folder.resolve("Track 2.mp3").toString()), ButtonType.YES);
        waitFor("file deleted", () -> !Files.exists(folder.resolve("Track 2.mp3")));
        // Only the two other files remain in the table.
        assertEquals(2, table().getItems().size());
    }

    @Test
    void doubleClickPlaysTheFileInsideAndStopStops() throws Exception {
        // Set before the double click so that playback uses the program's own player.
        PropertyFileHandler.getInstance().setProperty("playWithInternalMediaPlayer", "true");
        select(0);
        // A primary click with count 2 on row 0 acts as a double click; while playing, the pause
        // button shows and stop is enabled.
        fx(() -> Event.fireEvent(row(0), click(MouseButton.PRIMARY, 2)));
        assertTrue(FxTestSupport.<Button>node("musicPlayerPause").isVisible());
        assertFalse(FxTestSupport.<Button>node("musicPlayerStop").isDisable());
        fx(() -> Event.fireEvent(FxTestSupport.<Button>node("musicPlayerStop"), click(MouseButton.PRIMARY, 1)));
        // After stop, the play button is shown again.
        assertTrue(FxTestSupport.<Button>node("musicPlayerPlay").isVisible());

        // a two-hour file: past its first hour, time and length read h:mm:ss
        Path twoHours = folder.resolve("Two Hours.mp3");
        try (var out = Files.newOutputStream(twoHours)) {
            // silent MPEG-1 layer III frames of 32 kbit/s, mono, 44.1 kHz, 26 ms each
            byte[] frame = new byte[104];
            // The 104-byte frame length follows from 144 × 32000 / 44100 ≈ 104.5, rounded down
            // with no padding; all bytes after the header stay zero.
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x10;
            frame[3] = (byte) 0xC4;
            // 2 × 3600 × 44100 / 1152 = 275,625 exactly, and each frame holds 1152 samples, so
            // 275,625 × 1152 / 44100 = 7200 seconds of audio.
            for (int i = 0; i < 2 * 3600 * 44100 / 1152; i++) {
                out.write(frame);
            }
        }
        // The untagged long file makes a fourth row.
        loadFolder(folder, 4);
        select(rowOf("Two Hours.mp3"));
        Label playTime = node("musicPlayerPlayTime");
        Slider slider = node("musicPlayerPosition");
        fx(() -> Event.fireEvent(FxTestSupport.<Button>node("musicPlayerPlay"), click(MouseButton.PRIMARY, 1)));
        // The label gets text once the length is known.
        waitFor("the length", () -> !playTime.getText().isEmpty());
        // The pause click is queued again on every poll until the play button shows, so a click
        // that changes nothing does not end the wait.
        waitFor("paused", () -> {
            Platform.runLater(() -> Event.fireEvent(FxTestSupport.<Button>node("musicPlayerPause"), click(MouseButton.PRIMARY, 1)));
            return FxTestSupport.<Button>node("musicPlayerPlay").isVisible();
        });
        fx(() -> {
            // Raising and then dropping valueChanging around the new value acts like a drag
            // released at 75, which the test expects to land in the second hour.
            slider.setValueChanging(true);
            slider.setValue(75);
            slider.setValueChanging(false);
        });
        waitFor("the time after the seek", () -> playTime.getText().startsWith("1:"));
        // Both the current time and the length read h:mm:ss. The length may show 1 or 2 hours,
        // since it lies near two hours.
        assertTrue(playTime.getText().matches("1:\\d\\d:\\d\\d/[12]:\\d\\d:\\d\\d"), playTime.getText());
        fx(() -> Event.fireEvent(FxTestSupport.<Button>node("musicPlayerStop"), click(MouseButton.PRIMARY, 1)));

        // after the stop there is no player: a click or a drag on the slider seeks nothing
        List<Throwable> errors = new ArrayList<>();
        fx(() -> {
            // Exceptions thrown by event handlers on the FX thread go to this thread's uncaught
            // handler rather than to the test, so they are collected here; the handler is reset
            // before the task ends.
            Thread.currentThread().setUncaughtExceptionHandler((thread, error) -> errors.add(error));
            Event.fireEvent(slider, click(MouseButton.PRIMARY, 1));
            slider.setValueChanging(true);
            slider.setValue(50);
            slider.setValueChanging(false);
            Thread.currentThread().setUncaughtExceptionHandler(null);
        });
        // An empty list means no handler threw on the click or the drag.
        assertEquals(List.of(), errors);
    }

    @Test
    void refreshShortcutAsksOnceBeforeDroppingChanges() throws Exception {
        // The album edit marks Track 2 changed, and selecting Track 1 moves away from it before
        // F5.
        select(rowOf("Track 2.mp3"));
        fx(() -> FxTestSupport.<TextField>node("albumFin").setText("Best Of"));
        select(rowOf("Track 1.mp3"));
        // one press of F5: the key goes down and up
        later(() -> {
            // Key down and key up are fired at the stage inside one later task, because the
            // question dialog opens from them.
            Event.fireEvent(Main.getStage(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.F5, false, false, false, false));
            Event.fireEvent(Main.getStage(), new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.F5, false, false, false, false));
        });
        // The refusing button is found by its localized text, since it is not a standard
        // ButtonType.
        press(dialog(text("information.refreshFiles.content")), text("information.refreshFiles.button.no"));
        // Checked on the FX thread: any other showing dialog would be a second question.
        assertFalse(onFx(() -> Window.getWindows().stream().anyMatch(window -> window.isShowing() && window.getScene().getRoot() instanceof DialogPane)),
                "no second question");
        // Answering no leaves the table as loaded, with three files.
        assertEquals(3, table().getItems().size());
    }

    private static int rowOf(String filename) {
        // Position in the current item order, or -1 when no item has that name.
        return table().getItems().stream().map(Mp3TableFile::getFilename).collect(Collectors.toList()).indexOf(filename);
    }

    private static List<String> names() {
        // Filenames in the current item order, which follows any applied sort.
        return table().getItems().stream().map(Mp3TableFile::getFilename).collect(Collectors.toList());
    }

    private static TableRow<?> row(int index) {
        // Only rows that exist as cells are found; orElseThrow fails for an index without a
        // rendered row.
        return (TableRow<?>) table().lookupAll(".table-row-cell").stream()
                .filter(node -> ((TableRow<?>) node).getIndex() == index).findFirst().orElseThrow();
    }

    private static MouseEvent click(MouseButton button, int count) {
        // A click at 0,0 with the down flag set only for the given button, primary or secondary;
        // not synthesized, not a popup trigger, still since press, and with no pick result.
        return new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, button, count,
                false, false, false, false, button == MouseButton.PRIMARY, false, button == MouseButton.SECONDARY,
                false, false, true, null);
    }

    private static ContextMenu contextMenu(int index) throws Exception {
        // Fires a secondary click at the row and returns the row's own context menu, all on the FX
        // thread.
        return onFx(() -> {
            TableRow<?> row = row(index);
            Event.fireEvent(row, click(MouseButton.SECONDARY, 1));
            return row.getContextMenu();
        });
    }

    private static MenuItem item(ContextMenu menu, String key) {
        // Compares each item's text against the localized text of the key.
        return menu.getItems().stream().filter(i -> text(key).equals(i.getText())).findFirst().orElseThrow();
    }

    private static void fire(ContextMenu menu, String key) throws Exception {
        // Fires the item, then reselects the selected row so the form is loaded again from the
        // changed file.
        fx(() -> item(menu, key).fire());
        select(table().getSelectionModel().getSelectedIndex());
    }
}
