/*
 * Checks the extended tag editor and the audio cutter against two temporary MP3 files that share
 * artist and album but differ in title and track. The files are created and loaded fresh before
 * each test. Each test selects rows, opens a dialog through its toolbar button and fills fields,
 * then reads the tags and the audio length back from the table items or the files on disk.
 */
package mp3tag;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import mp3tag.items.Mp3TableFile.Mp3TableFile;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The extended tag editor and cutting the audio of a file.
 */
class EditorAndAudioTest extends FxTestSupport {

    /**
     * A new temporary folder for each test, filled in createFiles.
     */
    private Path folder;

    @BeforeEach
    void createFiles() throws Exception {
        folder = Files.createTempDirectory("editor");
        mp3(folder, "a.mp3", "Band", "One", "Album", "1");
        mp3(folder, "b.mp3", "Band", "Two", "Album", "2");
        // Loads the folder, expecting two entries.
        loadFolder(folder, 2);
    }

    @Test
    void extendedEditorWritesTheEditedFieldsIntoEachFile() throws Exception {
        // Only the first file gets a composer, so the two files differ in that field.
        fx(() -> table().getItems().get(0).getId3Wrapper().setComposer("Max"));
        select(0, 1);
        later(((Button) node("extendedTagEditor"))::fire);
        DialogPane editor = dialog(text("extendedTagEditor.title"));
        assertEquals(Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS, field(editor, "composer").getText(), "composer differs");
        fx(() -> {
            field(editor, "comment").setText("A comment");
            field(editor, "publisher").setText("Example Records");
        });
        // OK writes the edited fields into both selected files.
        press(editor, ButtonType.OK);
        for (Mp3TableFile file : table().getItems()) {
            assertEquals("A comment", file.getId3Wrapper().getComment());
            assertEquals("Example Records", file.getId3Wrapper().getId3v2Tag().getPublisher());
            assertTrue(file.isChanged());
        }
        // The composer field still holds the placeholder, which is not written, so the first file
        // keeps its own composer.
        assertEquals("Max", table().getItems().get(0).getId3Wrapper().getComposer(), "an unchanged placeholder is not written");
        // The edited files are unsaved, so save-all is enabled.
        assertFalse(((Button) node("saveAllBtn")).isDisable());
    }

    /**
     * @return the field beside the label
     */
    private static TextField field(DialogPane editor, String label) {
        // Finds the row of the label with the matching text, then the text field in that row; it
        // throws if either is missing.
        GridPane grid = (GridPane) editor.getContent();
        Integer row = grid.getChildren().stream().filter(n -> n instanceof Label && label.equals(((Label) n).getText()))
                .map(GridPane::getRowIndex).findFirst().orElseThrow();
        return (TextField) grid.getChildren().stream().filter(n -> n instanceof TextField && row.equals(GridPane.getRowIndex(n))).findFirst().orElseThrow();
    }

    @Test
    void cuttingKeepsTheTagsAndShortensTheAudio() throws Exception {
        select(0);
        // Length on disk before cutting, in milliseconds.
        long before = read(folder.resolve("a.mp3")).getLengthInMilliseconds();
        later(((Button) node("customizeButton"))::fire);
        DialogPane cut = dialog(text("manipulateAudio.start"));
        // Field 0 is the start and field 1 the end, in seconds, as the cut from 1 to 3 below
        // shows.
        List<TextField> times = cut.getContent().lookupAll(".text-field").stream().map(n -> (TextField) n).collect(Collectors.toList());
        Button ok = (Button) cut.lookupButton(ButtonType.OK);
        fx(() -> times.get(1).setText("99"));
        assertTrue(ok.isDisable(), "an end after the length is refused");
        fx(() -> times.get(0).setText("x"));
        assertTrue(ok.isDisable(), "a start that is no number is refused");
        fx(() -> {
            times.get(0).setText("1");
            times.get(1).setText("3");
        });
        assertFalse(ok.isDisable());
        press(cut, ButtonType.OK);
        var cutFile = read(folder.resolve("a.mp3"));
        // The original was longer than 5 s, so the 2 s result shows a real cut.
        assertTrue(before > 5000);
        // 3 s minus 1 s gives 2000 ms, allowed to differ by up to 60 ms.
        assertEquals(2000, cutFile.getLengthInMilliseconds(), 60);
        // Both the ID3v2 and the ID3v1 tag survive the cut.
        assertEquals("One", cutFile.getId3v2Tag().getTitle());
        assertEquals("Band", cutFile.getId3v1Tag().getArtist());
    }

    @Test
    void aFileThatIsNoMp3CannotBeOpened() throws Exception {
        select(1);
        // After loading, b.mp3 is overwritten with 2,000 bytes of text (20 characters repeated 100
        // times).
        Files.writeString(folder.resolve("b.mp3"), "not an mp3 any more ".repeat(100));
        later(((Button) node("customizeButton"))::fire);
        // Opening the cutter on the broken file shows the open-error dialog.
        press(dialog(text("manipulateAudio.openerror.content")), ButtonType.OK);
    }
}
