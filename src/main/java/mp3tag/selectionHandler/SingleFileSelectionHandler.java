/*
 * Handles a table selection of exactly one MP3 file: it fills the editor form from that file,
 * applies tag lookup results to it, and drives the lyric workflow behind the search-lyric button.
 * When the button is pressed, the UI is blocked and a background Task either waits for a lyric
 * search result stored on the file or runs a fresh Onotes search. The Task's success and failure
 * handlers then open a chooser or a songtext dialog on the FX thread. All lyric paths end in
 * addLyricToFile, which edits the ID3v2 tag, marks the file changed and enables saving.
 */
package mp3tag.selectionHandler;

import com.github.fsmeins.traynotification.notification.NotificationType;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v23Tag;

import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableView;

import mp3tag.Controller;
import mp3tag.LoadingHandler;
import mp3tag.MediaController;
import mp3tag.controlsfx.BlockingRectangle;
import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.dialogHandler.StaticDialogHandler;
import mp3tag.dialogHandler.StaticNotificationHandler;
import mp3tag.items.FXButtonHandler;
import mp3tag.items.FXID3TagMainFields;
import mp3tag.items.FXSearchFields;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TagObject;
import mp3tag.lyricManager.AbstractLyricManager;
import mp3tag.lyricManager.LyricResult;
import mp3tag.lyricManager.OnotesLyricManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SingleFileSelectionHandler extends AbstractSelectionHandler {

    /**
     * The one file every override works on; the list-returning methods wrap it in a one-element
     * List.
     */
    private final Mp3TableFile selectedMp3File;
    private final Logger logger = Logger.getLogger(SingleFileSelectionHandler.class);
    private final ResourceBundle bundle;
    private final BlockingRectangle blockingRectangle;
    private final AbstractLyricManager onotesLyricManager;

    public SingleFileSelectionHandler(Mp3TableFile selectedMp3File, FXSearchFields searchFields,
                               FXID3TagMainFields id3TagMainFields, FXButtonHandler buttonHandler,
                               TableView<Mp3TableFile> dragndroparea, MediaController mediaController,
                               LoadingHandler loadingHandler) {
        super(searchFields, id3TagMainFields, buttonHandler, dragndroparea, loadingHandler, mediaController);

        this.selectedMp3File = selectedMp3File;
        this.bundle = Controller.resourceBundle;
        blockingRectangle = BlockingRectangle.getInstance();
        // Used both for the fresh online search and for the chooser window shown after the search.
        onotesLyricManager = new OnotesLyricManager(bundle);

        getButtonHandler().getSearchLyricBtn().setOnAction(event -> {
            // Blocks the UI until a success or failure handler unblocks it.
            blockingRectangle.showBlockingRectangle(true);
            boolean searchOnline = showDialogForOnlineSearch();

            Task<Void> waitUntilOnlineSearchIsFinished = new Task<Void>() {
                @Override
                protected Void call() throws Exception {
                    // When the user declined the online search, the Task does nothing and the
                    // success handler goes straight to the manual songtext dialog.
                    if(searchOnline) {
                        // Waits when no result exists yet, or when the stored result already
                        // matches the artist and song typed in the search fields. Otherwise it
                        // searches again with the file's own search fields. Example: stored result
                        // for "A"/"B", search fields showing "A"/"C": the check fails and
                        // findSongs runs for the file's values.
                        if(selectedMp3File.getLyricSearchResult() == null ||
                                selectedMp3File.getLyricSearchResult().isArtistAndSongnameEquals(searchFields.getArtist().getText(),
                                        searchFields.getSong().getText())) {
                            getLoadingHandler().showLoadingIndicator(bundle.getString("loading.searchLyric"));
                            // wait until the already running lyric search has delivered a result
                            while (selectedMp3File.getLyricSearchResult() == null) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    logger.error("Thread sleep while waiting for lyric result failed", e);
                                    // Returning after an interrupt still counts as success, so the
                                    // success handler may see a null result and fall back to
                                    // manual entry.
                                    return null;
                                }
                            }
                        } else {
                            List<LyricResult> lyricResults = onotesLyricManager.findSongs(selectedMp3File.getSearchFields().getArtist(),
                                    selectedMp3File.getSearchFields().getSong());
                            // Stores the query with its results so that later presses can compare
                            // the artist and song against it instead of searching again.
                            selectedMp3File.setLyricSearchResult(new LyricSearchResult(
                                    selectedMp3File.getSearchFields().getArtist(),
                                    selectedMp3File.getSearchFields().getSong(),
                                    lyricResults));
                        }
                    }
                    return null;
                }
            };

            new Thread(waitUntilOnlineSearchIsFinished).start();

            // Task handlers run on the JavaFX application thread, so the dialogs below can be
            // created here.
            waitUntilOnlineSearchIsFinished.setOnSucceeded(succeededEvent -> {
               getLoadingHandler().hideLoadingIndicator();
               try {
                   if (selectedMp3File.getLyricSearchResult() != null
                           && selectedMp3File.getLyricSearchResult().hasSearchResults()) {
                       LyricResult lyricResult = onotesLyricManager.createChooseWindow(
                               selectedMp3File.getLyricSearchResult().getLyricSearchResult());
                       // An id of -1 is the chooser's entry for writing a custom text, so the
                       // manual dialog opens with the file's current lyrics.
                       if (lyricResult != null && lyricResult.getLyricId() == -1) {
                           addCustomSongText(selectedMp3File);
                       } else if (lyricResult != null) {
                           // Loads the chosen lyric through the manager that produced the result;
                           // the user then reviews it in the songtext dialog.
                           String lyric = lyricResult.getLyricManager().loadLyric(lyricResult);
                           addCustomSongText(
                                   selectedMp3File,
                                   lyric,
                                   bundle.getString("lyricManager.checkResult.title"),
                                   bundle.getString("lyricManager.checkResult.header") + " " +
                                   selectedMp3File.getTrackArtist() + " - " + selectedMp3File.getTitle(),
                                   bundle.getString("lyricManager.checkResult.text"),
                                   !lyricResult.getTableSource().equals("b")
                                   );
                       }
                   } else {
                       addCustomSongText(selectedMp3File);
                   }
               } catch (Exception e) {
                   logger.error("Exception when searching lyric",e);
                   addCustomSongText(selectedMp3File);
               }
               // Unblocks only after any dialog opened above has returned.
               blockingRectangle.showBlockingRectangle(false);
            });

            // After logging the failure, the manual songtext dialog still opens so the user can
            // enter lyrics by hand.
            waitUntilOnlineSearchIsFinished.setOnFailed(failedEvent -> {
               getLoadingHandler().hideLoadingIndicator();
               StaticAlertHandler.createAlert(Alert.AlertType.ERROR,
                       bundle.getString("lyricManager.noLyricFound.header"),
                       bundle.getString("lyricManager.noLyricFound.content") + " " + selectedMp3File.getTrackArtist() + " - " + selectedMp3File.getTitle());
               logger.error("Fehler bei der Lyric Suche",waitUntilOnlineSearchIsFinished.getException());
               addCustomSongText(selectedMp3File);
               blockingRectangle.showBlockingRectangle(false);
            });

        });

    }

    @Override
    public synchronized void checkFinFieldsAndID3Wrapper(boolean runInThread) {
        // Synchronized on this handler, so concurrent comparisons for the same selection run one
        // after another.
        super.compareFinFieldsWithID3Wrapper(selectedMp3File,runInThread);
    }

    @Override
    public void addMp3TagObjectsToSong(List<Mp3TagObject> mp3TagObjects) {
        // A null result means nothing usable was chosen, and the file and form stay untouched.
        Mp3TagObject mp3TagObject = createMp3TagObjectFromResponse(mp3TagObjects);
        if (mp3TagObject != null) {
            // The ID3 wrapper is updated first, so the table refresh and the form refill both show
            // the new values.
            writeMp3ObjectToId3Wrapper(selectedMp3File,mp3TagObject);
            refreshDragAndDropArea();
            fillMP3FileToForm();
            selectedMp3File.setChanged();
            getButtonHandler().getSaveAllBtn().setDisable(false);
        }
    }

    @Override
    public void openExtendedTagEditor() {
        super.openExtendedTagEditor(List.of(selectedMp3File));
    }

    @Override
    public List<Mp3TableFile> getSelectedMp3Files() {
        return List.of(selectedMp3File);
    }

    @Override
    public void fillMP3FileToForm() {
        Mp3TableFile selectedTableFile = selectedMp3File;
        // The return value of setting a null cover image is stored as the file's placeholder-cover
        // flag.
        selectedMp3File.setHasPlaceholderAlbumCover(getCoverImageHandler().setCoverImage(null));

        // The fourth flag is set when either the artist or the song search text is empty.
        setButtonsDisableStatus(false,
                false,
                false,
                StringUtils.isEmpty(selectedTableFile.getSearchFields().getArtist())
                        || StringUtils.isEmpty(selectedTableFile.getSearchFields().getSong()),
                false);
        // Batch search is hidden because only one file is selected.
        getButtonHandler().getBatchMp3Search().setVisible(false);

        getMediaController().setCurrentFile(selectedTableFile.getFile());

        fillFinFieldsFromIDWrapper(selectedMp3File);
        getSearchFields().getArtist().setText(selectedTableFile.getSearchFields().getArtist());
        getSearchFields().getSong().setText(selectedTableFile.getSearchFields().getSong());

        // The file starts its own lyric search and gets the search-lyric button. The button
        // handler above may later wait on the result of that search.
        selectedTableFile.startLyricSearch(getButtonHandler().getSearchLyricBtn());
    }

    @Override
    public Mp3TableFile getSingleSelectedFile() {
        return selectedMp3File;
    }

    private boolean showDialogForOnlineSearch() {
        // When a result exists, no dialog is shown: the online search is wanted only if the stored
        // artist and song differ from the file's search fields.
        if(selectedMp3File.getLyricSearchResult() != null) {
            return !selectedMp3File.getLyricSearchResult().isArtistAndSongnameEquals(selectedMp3File.getSearchFields().getArtist(),
                    selectedMp3File.getSearchFields().getSong());
        } else {
            // A one-element array lets the button callbacks write the choice, which is read after
            // createAlertWithButtons returns.
            final boolean[] searchOnline = {false};
            StaticAlertHandler.createAlertWithButtons(Alert.AlertType.INFORMATION,
                    bundle.getString("lyricManager.searchOnline.title"),
                    bundle.getString("lyricManager.searchOnline.content"),
                    ButtonType.YES,
                    () -> searchOnline[0] = true,
                    ButtonType.NO,
                    () -> searchOnline[0] = false,
                    false
            );
            return searchOnline[0];
        }
    }

    private void addLyricToFile(Mp3TableFile selectedMp3File, String lyric, boolean addLyricToDatabase) {
        // A file without a v2 tag gets fresh v1 and v2 tags, because lyrics are written only to
        // the v2 tag.
        if (selectedMp3File.getId3Wrapper().getId3v2Tag() == null) {
            selectedMp3File.setID3Wrapper(new ID3v1Tag(), new ID3v23Tag());
        }
        // An empty text clears the lyrics, and no database upload happens in that case.
        if (lyric.isEmpty()) {
            selectedMp3File.getId3Wrapper().clearLyrics();
        } else {
            selectedMp3File.getId3Wrapper().getId3v2Tag().setLyrics(lyric);
            if(addLyricToDatabase) {
                // The upload runs on its own thread; a failure is only logged and does not undo
                // the lyric already set in the tag.
                Task<Void> sendLyricToDatabase = new Task<Void>() {
                    @Override
                    protected Void call() throws Exception {
                        AbstractLyricManager.addLyricsToDatabase(selectedMp3File.getSearchFields().getArtist(),
                                selectedMp3File.getSearchFields().getSong(), lyric);
                        return null;
                    }
                };
                sendLyricToDatabase.setOnFailed(event -> logger.error("Error when sending lyric to database",sendLyricToDatabase.getException()));
                new Thread(sendLyricToDatabase).start();
            }
        }
        // The success notification, change flag and save-button enabling happen for both setting
        // and clearing lyrics.
        StaticNotificationHandler.createNotification(NotificationType.SUCCESS,
                bundle.getString("notification.lyric.title"),
                bundle.getString("notification.lyric.content")
                );
        selectedMp3File.setChanged();
        getButtonHandler().getSaveAllBtn().setDisable(false);
        refreshDragAndDropArea();
    }

    private void addCustomSongText(Mp3TableFile selectedMp3File, String title, String header, String content, boolean addLyricToDatabase) {
        // Prefills the dialog with the file's existing v2 lyrics, or null when the file has no v2
        // tag.
        addCustomSongText(selectedMp3File,
                selectedMp3File.getId3Wrapper().getId3v2Tag() == null ? null : selectedMp3File.getId3Wrapper().getId3v2Tag().getLyrics(),
                title,
                header,
                content,
                addLyricToDatabase);
    }

    private void addCustomSongText(Mp3TableFile selectedMp3File) {
        // Manual entry always asks for the result to be sent to the database, although empty text
        // is never sent.
        addCustomSongText(
                selectedMp3File,
                bundle.getString("lyricManager.addCustomLyric.title"),
                bundle.getString("lyricManager.addCustomLyric.header") + " " +
                        selectedMp3File.getTrackArtist() + " - " + selectedMp3File.getTitle(),
                bundle.getString("lyricManager.addCustomLyric.content"),
                true
        );
    }

    private void addCustomSongText(Mp3TableFile selectedMp3File, String lyric, String title, String header, String content, boolean addLyricToDatabase) {
        Optional<String> songtext = StaticDialogHandler.createSongtextDialog(
                title,
                header,
                content,
                lyric == null ? lyric : lyric.trim()
        );
        // A dialog closed without a value leaves the file unchanged and shows no notification.
        songtext.ifPresent(s -> addLyricToFile(selectedMp3File, s, addLyricToDatabase));
    }

}
