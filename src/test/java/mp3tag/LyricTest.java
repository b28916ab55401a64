/*
 * Checks the lyric features against the lyric service the program uses. One file's song has a
 * lyric there, which the choice and check dialogs write into the tag. The other file's title is
 * unique per run, so nothing is found and a lyric is typed in, uploaded and then cleared. The last
 * test calls OnotesLyricManager directly for searching, loading and rejecting an altered result.
 */
package mp3tag;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;

import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.lyricManager.LyricResult;
import mp3tag.lyricManager.OnotesLyricManager;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Lyrics: the search at selection, the choice window, manual entry and clearing.
 */
class LyricTest extends FxTestSupport {

    @BeforeEach
    void createFiles() throws Exception {
        // b.mp3's title ends in System.nanoTime(), so no earlier run has stored a lyric for it;
        // the upload check below relies on finding exactly one song.
        Path folder = Files.createTempDirectory("lyrics");
        mp3(folder, "a.mp3", "The Examples", "Morning Road", "", "");
        mp3(folder, "b.mp3", "Nobody", "Unsung " + System.nanoTime(), "", "");
        loadFolder(folder, 2);
    }

    @Test
    void aFoundLyricIsChosenCheckedAndWrittenIntoTheTag() throws Exception {
        select(0);
        Button lyricButton = node("searchLyricBtn");
        // The graphic appears once the search started by the selection has found a lyric.
        waitFor("green check", () -> lyricButton.getGraphic() != null);
        // Fired through later because the choice dialog waits for an answer.
        later(lyricButton::fire);
        DialogPane choice = dialog(text("lyrics.choose"));
        assertTrue(textsOf(choice).contains("Out on the morning road"), "the preview of the first lyric");
        // Accepting by the button's text opens a check dialog that shows the full lyric.
        press(choice, text("lyricManager.lyrics.okButton"));
        DialogPane check = dialog(text("lyricManager.checkResult.header"));
        assertTrue(((TextArea) check.lookup(".text-area")).getText().endsWith("nowhere else to go"));
        press(check, ButtonType.OK);

        Mp3TableFile file = table().getItems().get(0);
        assertTrue(file.getId3Wrapper().getId3v2Tag().getLyrics().startsWith("Out on the morning road"));
        // The lyric is only in the item: the file is marked changed, not saved.
        assertTrue(file.isChanged());

        select(1);
        // The search for the second file must end before the missing mark can be checked.
        waitFor("lyric search done", () -> table().getItems().get(1).getLyricSearchResult() != null);
        assertNull(lyricButton.getGraphic(), "no mark for a file without lyrics");
    }

    @Test
    void aTypedLyricGoesIntoTheTagAndToTheServerAndAnEmptyOneClearsIt() throws Exception {
        select(1);
        Mp3TableFile file = table().getItems().get(1);
        // The search must have ended without a result before the button opens the entry dialog.
        waitFor("lyric search done", () -> file.getLyricSearchResult() != null);
        later(((Button) node("searchLyricBtn"))::fire);
        // The entry dialog's text has the artist after the header text.
        DialogPane entry = dialog(text("lyricManager.addCustomLyric.header") + " Nobody");
        fx(() -> ((TextArea) entry.lookup(".text-area")).setText("A song nobody sang"));
        press(entry, ButtonType.OK);
        assertEquals("A song nobody sang", file.getId3Wrapper().getId3v2Tag().getLyrics());
        // Polled with a fresh manager: the upload counts as done when a search for this artist and
        // the unique title finds exactly one song.
        waitFor("lyric stored online", () -> {
            try {
                return new OnotesLyricManager(Controller.resourceBundle).findSongs("Nobody", file.getTitle()).size() == 1;
            } catch (Exception e) {
                return false;
            }
        });

        later(((Button) node("searchLyricBtn"))::fire);
        DialogPane again = dialog(text("lyricManager.addCustomLyric.header") + " Nobody");
        // The entry dialog opens with the lyric now in the tag.
        assertEquals("A song nobody sang", ((TextArea) again.lookup(".text-area")).getText());
        fx(() -> ((TextArea) again.lookup(".text-area")).setText(""));
        press(again, ButtonType.OK);
        // Confirming an empty text removes the lyric, leaving null rather than an empty string.
        assertNull(file.getId3Wrapper().getLyrics());
    }

    @Test
    void lyricsAreFoundAndLoadedOnlyWithTheRightHash() throws Exception {
        OnotesLyricManager lyricManager = new OnotesLyricManager(Controller.resourceBundle);
        // Lowercase search words still find the song, and the result prints as artist, a dash and
        // the title.
        List<LyricResult> results = lyricManager.findSongs("mia", "blue hour");
        assertEquals("Mia Muster - Blue Hour", results.get(0).toString());
        assertTrue(lyricManager.loadLyric(results.get(0)).startsWith("In the blue hour"));
        assertTrue(lyricManager.findSongs("Nobody at all", "").isEmpty());
        // An empty artist and title give null rather than an empty list.
        assertNull(lyricManager.findSongs("", ""));

        // Keeps the found lyric id but replaces the other values, so loading must fail with
        // IOException instead of returning a lyric.
        LyricResult forged = new LyricResult("Mia Muster", "Blue Hour", results.get(0).getLyricId(), "a", "0", "", lyricManager);
        assertThrows(IOException.class, () -> lyricManager.loadLyric(forged));
    }
}
