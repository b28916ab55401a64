/*
 * Tests of the online tag search: single-file search, multi-file comparison, express mode and
 * batch search through the view, and the tag managers called directly. Each test starts from two
 * new files in a new folder, loaded into the table, with express mode off so the album window
 * appears. A single file goes from the album window to the track choice dialog. Several selected
 * files go from the album window to the comparison dialog, where tracks are lined up with files.
 * Batch search needs a signed-in user and asks once per file; the tests that sign in also sign out
 * at the end.
 */
package mp3tag;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import mp3tag.items.Album;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TagObject;
import mp3tag.items.SongInformationObject;
import mp3tag.tagManager.AbstractTagManager;
import mp3tag.tagManager.AlbumListObject;
import mp3tag.tagManager.AppleTagManager;
import mp3tag.tagManager.DeezerTagManager;
import mp3tag.tagManager.SpotifyTagManager;
import mp3tag.user.UserController;
import mp3tag.utils.StringSimilarity;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The online tag search against the replacement server: album window, comparison, batch search.
 */
class OnlineSearchTest extends FxTestSupport {

    /**
     * A new temporary folder for each test, set in createFiles.
     */
    private Path folder;

    @BeforeEach
    void createFiles() throws Exception {
        folder = Files.createTempDirectory("search");
        mp3(folder, "a.mp3", "The Examples", "Morning Road", "", "");
        mp3(folder, "b.mp3", "The Examples", "Paper Sky", "First Light", "");
        // Both files must show as two rows before a test starts.
        loadFolder(folder, 2);
        // Express mode is turned off so a search opens the album window; the express tests turn it
        // on again themselves.
        fx(() -> ((CheckBox) node("expressMode")).setSelected(false));
    }

    @Test
    void searchOfOneFileFillsItsTagsFromTheChosenAlbum() throws Exception {
        select(0);
        later(() -> ((Button) node("searchBtn")).fire());
        DialogPane albums = dialog(text("albumDialog.header"));
        // The album list is reached by style class; the expected five entries, with repeating
        // names, are listed in the order the dialog shows them.
        TableView<Album> albumTable = (TableView<Album>) albums.lookup(".table-view");
        assertEquals(List.of("First Light", "Live at the Hall", "First Light", "Live at the Hall", "First Light"),
                albumTable.getItems().stream().map(Album::getAlbumName).collect(Collectors.toList()));
        fx(() -> albumTable.getSelectionModel().select(0));
        press(albums, ButtonType.OK);
        DialogPane choice = dialog(text("chooseDialogText"));
        // The choice dialog offers numbered tracks written as number, artist and title.
        assertTrue(textsOf(choice).contains("1. The Examples - Morning Road"));
        press(choice, ButtonType.OK);

        Mp3TableFile file = table().getItems().get(0);
        // The tags arrive after the dialogs close, so the album is polled for before the other
        // fields are checked.
        waitFor("tags from the album", () -> "First Light".equals(file.getId3Wrapper().getAlbum()));
        assertEquals("2019", file.getId3Wrapper().getYear());
        assertEquals("1", file.getId3Wrapper().getTrack());
        assertEquals("Rock", file.getId3Wrapper().getGenreDescription());
        assertNotNull(file.getId3Wrapper().getAlbumImage());
        // The file is only marked as changed; nothing is saved yet.
        assertTrue(file.isChanged());
        // The edit field for the album follows the selected row.
        assertEquals("First Light", ((TextField) node("albumFin")).getText());
    }

    @Test
    void cancelledSearchLeavesTheFileAndNothingFoundWarns() throws Exception {
        select(0);
        later(() -> ((Button) node("searchBtn")).fire());
        // Cancelling the album window must leave the file unchanged.
        press(dialog(text("albumDialog.header")), ButtonType.CANCEL);
        assertFalse(table().getItems().get(0).isChanged());

        // A title with no match leads to the no-album error instead of the album window.
        fx(() -> ((TextField) node("song")).setText("Nothing Like This"));
        later(() -> ((Button) node("searchBtn")).fire());
        press(dialog(text("error.noalbumfound.message")), ButtonType.OK);
    }

    @Test
    void expressModeTakesTheFirstAlbumWithoutTheWindow() throws Exception {
        select(1);
        // With express mode on, the album window is skipped and the first album is used, which
        // gives Paper Sky track 2.
        fx(() -> ((CheckBox) node("expressMode")).setSelected(true));
        later(() -> ((Button) node("searchBtn")).fire());
        Mp3TableFile file = table().getItems().get(1);
        waitFor("tags from the first album", () -> "2".equals(file.getId3Wrapper().getTrack()));
        assertEquals("First Light", file.getId3Wrapper().getAlbum());
    }

    @Test
    void searchOfSeveralFilesLinesTheTracksUpWithTheFiles() throws Exception {
        select(0, 1);
        // With both rows selected, the song field holds First Light, the value the search then
        // uses.
        assertEquals("First Light", ((TextField) node("song")).getText());
        later(() -> ((Button) node("searchBtn")).fire());
        DialogPane albums = dialog(text("albumDialog.header"));
        fx(() -> ((TableView<?>) albums.lookup(".table-view")).getSelectionModel().select(0));
        press(albums, ButtonType.OK);
        DialogPane compare = dialog(text("albumCompare.header"));
        List<ComboBox<?>> choices = onFx(() -> compare.lookupAll(".combo-box").stream().map(n -> (ComboBox<?>) n).collect(Collectors.toList()));
        // The comparison dialog has one combo box per album track, four here.
        assertEquals(4, choices.size());
        // The second track's box is filled with the second file: Paper Sky is track 2, so row 1
        // sits at index 1.
        assertEquals(table().getItems().get(1), choices.get(1).getValue());
        press(compare, ButtonType.OK);

        waitFor("tags of both tracks", () -> "Paper Sky".equals(table().getItems().get(1).getId3Wrapper().getTitle())
                && "1".equals(table().getItems().get(0).getId3Wrapper().getTrack()));
        // Each file gets the track number of its own song: row 0 gets track 1 and row 1 gets track
        // 2.
        assertEquals("2", table().getItems().get(1).getId3Wrapper().getTrack());
        assertEquals("Morning Road", table().getItems().get(0).getId3Wrapper().getTitle());
    }

    @Test
    void batchSearchAsksToSignInFirst() throws Exception {
        // Without a signed-in user, batch search only shows the restriction notice.
        select(0, 1);
        later(() -> ((Button) node("batchMp3Search")).fire());
        press(dialog(text("userRestricted.dialog.content")), ButtonType.OK);
    }

    @Test
    void batchSearchGivesEachFileTheTagsOfItsOwnSong() throws Exception {
        AccountTest.loginNewUser("batch");
        select(0, 1);
        later(() -> ((Button) node("batchMp3Search")).fire());
        // The album window opens once for each of the two selected files.
        for (int i = 0; i < 2; i++) {
            DialogPane albums = dialog(text("albumDialog.header"));
            fx(() -> ((TableView<?>) albums.lookup(".table-view")).getSelectionModel().select(0));
            press(albums, ButtonType.OK);
        }
        // each file is offered the whole album; the first track is taken for both
        press(dialog(text("chooseDialogText")), ButtonType.OK);
        press(dialog(text("chooseDialogText")), ButtonType.OK);
        waitFor("both files tagged", () -> table().getItems().stream().allMatch(f -> "1".equals(f.getId3Wrapper().getTrack())));
        // Because the first track was taken for both, row 1 is also renamed to the first track's
        // title.
        assertEquals("Morning Road", table().getItems().get(1).getId3Wrapper().getTitle());
        assertEquals("2019", table().getItems().get(0).getId3Wrapper().getYear());
        // Signing out leaves later tests without a user.
        fx(() -> UserController.getInstance().logoutUser());
    }

    @Test
    void expressBatchSearchLoadsEachAlbumFromItsOwnSource() throws Exception {
        AccountTest.loginNewUser("express");
        select(1);
        // Row 1 gets a different artist and title so its express search finds an album from
        // another source.
        fx(() -> {
            ((TextField) node("artist")).setText("Mia Muster");
            ((TextField) node("song")).setText("Blue Hour");
            ((CheckBox) node("expressMode")).setSelected(true);
        });
        select(0, 1);
        later(() -> ((Button) node("batchMp3Search")).fire());
        // the first albums are deezer's "First Light" and itunes' "Quiet Rooms"
        press(dialog(text("chooseDialogText")), ButtonType.OK);
        press(dialog(text("chooseDialogText")), ButtonType.OK);
        waitFor("both files tagged", () -> "Quiet Rooms".equals(table().getItems().get(1).getId3Wrapper().getAlbum())
                && "First Light".equals(table().getItems().get(0).getId3Wrapper().getAlbum()));
        fx(() -> UserController.getInstance().logoutUser());
    }

    @Test
    void everySourceFindsAlbumsAndPagesThroughThem() throws Exception {
        // Paging worked through: four results in total, three on the first page, and the next URL
        // with offset 3 returns the remaining one.
        AlbumListObject firstPage = new DeezerTagManager("The Examples", "").createAlbumList();
        assertEquals(4, firstPage.getTotalResults());
        assertEquals(3, firstPage.getAlbumList().size());
        AlbumListObject secondPage = new DeezerTagManager("The Examples", "").createAlbumList(firstPage.getNextUrl(), 3);
        assertEquals(List.of("Early Demos"), secondPage.getAlbumList().stream().map(Album::getAlbumName).collect(Collectors.toList()));
        // The last page has no next URL.
        assertNull(secondPage.getNextUrl());

        // The other sources are called with their own search terms; an unknown artist and title
        // give zero results.
        assertEquals(1, new AppleTagManager("Mia Muster", "Blue Hour").createAlbumList().getTotalResults());
        assertEquals("s5", new SpotifyTagManager("Mia Muster", "Blue Hour").createAlbumList().getAlbumList().get(0).getAlbumId());
        assertEquals(0, new SpotifyTagManager("Nobody", "Nothing").createAlbumList().getTotalResults());
    }

    @Test
    void albumTracksKeepTheirArtistsAndOnlySimilarSongsAreOffered() throws Exception {
        // The track list of album d1 is read directly, without any dialog.
        List<Mp3TagObject> tracks = new DeezerTagManager("The Examples", "Harbour").findAllSongsOfAnAlbum(new SongInformationObject("d1"));
        // Featured artists are joined to the main artist in the track's artist text.
        assertEquals("The Examples feat. Erik Example, Mia Muster", tracks.get(3).getArtist());
        assertEquals("The Examples", tracks.get(0).getArtist());
        assertEquals(120, tracks.get(0).getBpm());
        // A track without a tempo value gets -1.
        assertEquals(-1, tracks.get(1).getBpm());

        // Only tracks similar to the lower-case title are offered, here the studio and live
        // versions.
        assertEquals(List.of("Morning Road", "Morning Road (Live)"), new DeezerTagManager("The Examples", "morning road")
                .searchMatchingMp3Objects(new SongInformationObject("d1")).stream().map(Mp3TagObject::getSong).collect(Collectors.toList()));
        // Without any similar title, all four tracks of the album are returned.
        assertEquals(4, new DeezerTagManager("The Examples", "Unknown Song")
                .searchMatchingMp3Objects(new SongInformationObject("d1")).size(), "without a similar song the whole album");
        // Similarity ignores case, so equal titles in different case score 1.0.
        assertEquals(1.0, StringSimilarity.similarity("Paper Sky", "paper sky"));
        // A title with an added suffix stays above the default threshold, while an unrelated title
        // falls below it.
        assertTrue(StringSimilarity.similarity("Paper Sky", "Paper Sky (Demo)") > AbstractTagManager.DEFAULT_SIMILARITY_LEVEL);
        assertTrue(StringSimilarity.similarity("Paper Sky", "Night Train") < AbstractTagManager.DEFAULT_SIMILARITY_LEVEL);
    }
}
