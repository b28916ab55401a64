/*
 * Backs the handlers that react to the selection in the song table: it builds the right-click
 * menu, keeps the tag form in step with each file's ID3Wrapper, and writes search results into
 * wrappers. Subclasses decide which files are selected through getSelectedMp3Files and
 * getSingleSelectedFile, and the menu actions and double-click handler call these when they run.
 * Data flows from form to wrapper in compareFinFieldsWithID3Wrapper and from wrapper to form in
 * fillFinFieldsFromIDWrapper and fillImageToCoverPicture. Whenever a file is marked changed here,
 * the shared Save All button is enabled, and the CoverImageHandler's cover-changed flag is read
 * and reset during comparison.
 */
package mp3tag.selectionHandler;

import com.github.fsmeins.traynotification.notification.NotificationType;
import com.mpatric.mp3agic.ID3Wrapper;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v23Tag;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.stage.FileChooser;

import mp3tag.Controller;
import mp3tag.CoverImageHandler;
import mp3tag.LoadingHandler;
import mp3tag.Main;
import mp3tag.MediaController;
import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.dialogHandler.StaticNotificationHandler;
import mp3tag.extendedTagEditor.ExtendedTagEditor;
import mp3tag.items.FXButtonHandler;
import mp3tag.items.FXID3TagMainFields;
import mp3tag.items.FXSearchFields;
import mp3tag.items.Genre;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TagObject;
import mp3tag.property.PropertyFileHandler;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * The menu layout and some labels depend on whether the runtime instance is a
 * MultipleFileSelectionHandler; every other subclass gets the single-file menu.
 */
public abstract class AbstractSelectionHandler {
    private final Logger                   logger              = Logger.getLogger(AbstractSelectionHandler.class);
    /**
     * Holds the CoverImageHandler instance obtained when the handler is created;
     * fillImageToCoverPicture uses this field, while compareFinFieldsWithID3Wrapper calls
     * getInstance() again.
     */
    private final CoverImageHandler        coverImageHandler   = CoverImageHandler.getInstance();
    /**
     * The song table; its first column is toggled to force a redraw, and its selection is cleared
     * after a file is removed.
     */
    private final TableView<Mp3TableFile>  dragndroparea;
    private final FXButtonHandler          buttonHandler;
    private final FXSearchFields           searchFields;
    private final FXID3TagMainFields       id3TagMainFields;
    private final MediaController          mediaController;
    private       LoadingHandler           loadingHandler;

    /**
     * Only stores the collaborators, without null checks, so a missing one shows up only when a
     * method first uses it.
     */
    public AbstractSelectionHandler(FXSearchFields searchFields, FXID3TagMainFields fxid3TagMainFields,
                                    FXButtonHandler buttonHandler,
                                    TableView<Mp3TableFile> dragndroparea, LoadingHandler loadingHandler,
                                    MediaController mediaController) {
        this.searchFields       = searchFields;
        this.id3TagMainFields   = fxid3TagMainFields;
        this.buttonHandler      = buttonHandler;
        this.dragndroparea      = dragndroparea;
        this.loadingHandler     = loadingHandler;
        this.mediaController    = mediaController;

    }

    /**
     * Called after tags are deleted from the menu, so the form shows the emptied wrappers.
     */
    public abstract void fillMP3FileToForm();

    /**
     * Used by the open-folder, open-file, playlist and double-click actions, which call
     * getMp3File() on the result directly.
     */
    public abstract Mp3TableFile getSingleSelectedFile();

    public abstract void checkFinFieldsAndID3Wrapper(boolean runInThread);

    public abstract void addMp3TagObjectsToSong(List<Mp3TagObject> tagObjects);

    /**
     * Convenience overload that passes false for runInThread.
     */
    public void checkFinFieldsAndID3Wrapper() {
        checkFinFieldsAndID3Wrapper(false);
    }

    /**
     * Refresh the drag and drop area to update the layout and data in the table.
     */
    public void refreshDragAndDropArea() {
        // Hiding and showing the first column makes the TableView redraw its cells, so changed
        // wrapper data appears; the table must have at least one column.
        dragndroparea.getColumns().get(0).setVisible(false);
        dragndroparea.getColumns().get(0).setVisible(true);
    }

    /**
     * Create a context menu for selected files.
     * Depending on the selectionHandler this could be a single file or multiple files.
     * @param mp3TableFiles available mp3TableFiles
     * @return context menu
     */
    public ContextMenu createRightClickMenu(ArrayList<Mp3TableFile> mp3TableFiles) {
        logger.info("User open right click menu");
        final ContextMenu menu = new ContextMenu();

        // Decides both the menu contents and whether an "s" is added to the label keys, e.g.
        // "dragndroptable.contextmenu.removeFiles".
        final boolean isMultipleSelectionHandler = this instanceof MultipleFileSelectionHandler;

        // Opens the file's parent directory in the system file manager; an IOException is only
        // logged.
        final MenuItem openFolder = createMenuItem("dragndroptable.contextmenu.openFolder", event -> {
            File mp3File = new File(getSingleSelectedFile().getMp3File().getFilename());
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(mp3File.getParentFile());
            } catch (IOException ex) {
                logger.error("Cannot open folder " + mp3File.getParentFile().getAbsolutePath(), ex);
            }
        });

        // Takes the files out of the table's list only; nothing is deleted from disk.
        final MenuItem removeFile = createMenuItem("dragndroptable.contextmenu.removeFile" + (isMultipleSelectionHandler ? "s" : ""), event -> {
            getSelectedMp3Files().forEach(mp3TableFile -> {
                File mp3File = new File(mp3TableFile.getMp3File().getFilename());
                removeFileFromDragAndDropArea(mp3File, mp3TableFiles);
            });
        });

        final MenuItem deleteFile = createMenuItem("dragndroptable.contextmenu.deleteFile" + (isMultipleSelectionHandler ? "s" : ""), event -> {

            // The confirmation text lists the selected files joined by newlines, using each file's
            // string form; choosing NO does nothing.
            StaticAlertHandler.createAlertWithButtons(Alert.AlertType.WARNING, Controller.resourceBundle.getString("dragndroptable.contextmenu.deleteFile.confirmation.title"),
                    Controller.resourceBundle.getString("dragndroptable.contextmenu.deleteFile.confirmation.content")+
                            StringUtils.join(getSelectedMp3Files(), "\n"), ButtonType.YES,
                    () -> {
                for (Mp3TableFile mp3TableFile : getSelectedMp3Files()) {
                    File mp3File = new File(mp3TableFile.getMp3File().getFilename());
                    try {
                        // Moving to the trash is tried first; on platforms without trash support
                        // moveToTrash throws UnsupportedOperationException and the file is deleted
                        // permanently instead.
                        boolean fileMovedToTrash = false;
                        try {
                            fileMovedToTrash = Desktop.getDesktop().moveToTrash(mp3File);
                        } catch (UnsupportedOperationException ignored) { }
                        // The table entry is removed only when the trash move or the delete
                        // reported success; a false result leaves the row silently in place.
                        if (fileMovedToTrash || mp3File.delete()) {
                            removeFileFromDragAndDropArea(mp3File, mp3TableFiles);
                        }
                    } catch (Exception ex) {
                        // A failure for one file shows an error alert naming it, and the loop goes
                        // on with the next file.
                        logger.error("Cannot delete file", ex);
                        StaticAlertHandler.createAlert(Alert.AlertType.ERROR, Controller.resourceBundle.getString("dragndroptable.contextmenu.deleteFile"),
                                Controller.resourceBundle.getString("dragndroptable.contextmenu.deleteFile.error.content") + mp3TableFile.getFilename());
                    }
                }
            }, ButtonType.NO, () -> {
            }, false);


        });

        final MenuItem createPlaylist = createMenuItem("dragndroptable.contextmenu.createPlaylist", event -> {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle(Controller.resourceBundle.getString("dragndroptable.contextmenu.createPlaylist.save.title"));
            fileChooser.setInitialDirectory(new File(getSingleSelectedFile().getMp3File().getFilename()).getParentFile());
            // The filter only suggests the extension; the name check below still rejects other
            // endings.
            FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("MP3 Playlist (*.m3u)", "*.m3u");
            fileChooser.getExtensionFilters().add(extFilter);
            File file = fileChooser.showSaveDialog(Main.getStage());

            if (file != null) {
                // The check is case sensitive, so "mix.M3U" is rejected with an error alert and
                // nothing is written.
                if (!file.getName().endsWith(".m3u")) {
                    StaticAlertHandler.createAlert(Alert.AlertType.ERROR, "File must end with m3u",
                            "The ending of the file have to be m3u");
                } else {
                    // Writes an extended M3U: the "#EXTM3U" header, then per file an
                    // "#EXTINF:length,artist - title" line and the absolute path, each ended by
                    // the platform line separator. A 215-second song "B" by "A" gives
                    // "#EXTINF:215,A - B".
                    try (FileWriter fileWriter = new FileWriter(file)) {
                        fileWriter.write("#EXTM3U");
                        fileWriter.append(System.getProperty("line.separator"));
                        for (Mp3TableFile mp3TableFile : getSelectedMp3Files()) {
                            fileWriter.append("#EXTINF:");
                            fileWriter.append(String.valueOf(mp3TableFile.getLength())).append(",").append(mp3TableFile.getTrackArtist()).append(" - ").append(mp3TableFile.getTitle());
                            fileWriter.append(System.getProperty("line.separator"));
                            fileWriter.append(mp3TableFile.getFile().getAbsolutePath());
                            fileWriter.append(System.getProperty("line.separator"));
                        }
                        fileWriter.close();
                        StaticNotificationHandler.createNotification(NotificationType.SUCCESS, Controller.resourceBundle.getString("dragndroptable.contextmenu.createPlaylist.save.success.title"),
                                file.getName());
                    } catch (IOException ex) {
                        // A write failure is logged and shown as an error notification; the partly
                        // written file is left as it is.
                        logger.error("Cannot save playlist", ex);
                        StaticNotificationHandler.createNotification(NotificationType.ERROR, Controller.resourceBundle.getString("dragndroptable.contextmenu.createPlaylist.save.error.title"),
                                Controller.resourceBundle.getString("dragndroptable.contextmenu.createPlaylist.save.error.content"));
                    }
                }
            }
        });

        final MenuItem copyFile = createMenuItem("dragndroptable.contextmenu.copyFile" + (isMultipleSelectionHandler ? "s" : ""), event -> copyFile());

        final MenuItem openFile = createMenuItem("dragndroptable.contextmenu.openFile", event -> {
            try {
                Desktop.getDesktop().open(new File(getSingleSelectedFile().getMp3File().getFilename()));
            } catch (IOException ex) {
                logger.error("Cannot open file", ex);
            }

        });
        // Shown in bold to mark it as the default action, matching what a double click does.
        openFile.setStyle("-fx-font-weight: bold");

        final MenuItem playFile = createMenuItem("dragndroptable.contextmenu.playFile", event -> {
            // Stops any current playback before starting, so two songs never play at once through
            // this controller.
            mediaController.stopPlaying();
            mediaController.playMusic();
        });

        // Puts the same file-path clipboard content as copyFile; pasteTag later reads the tags
        // from that file.
        final MenuItem copyTag = createMenuItem("dragndroptable.contextmenu.copyTag", event -> copyFile());
        final Clipboard clipboard = Clipboard.getSystemClipboard();
        // The clipboard is read once when the menu is built, so both paste actions use the files
        // present at that moment; with no file content this is null.
        final List<File> files = (List<File>) clipboard.getContent(DataFormat.FILES);


        // Loads the copied file from disk and fills the form with its tags; a file that cannot be
        // read is logged and nothing changes.
        final MenuItem pasteTag = createMenuItem("dragndroptable.contextmenu.pasteTag", event -> {
            Mp3TableFile mp3TableFile;
            try {
                mp3TableFile = new Mp3TableFile(files.get(0));
            } catch (InvalidDataException | IOException | UnsupportedTagException ex) {
                logger.error("Cannot read file when paste tag", ex);
                return;
            }
            fillFinFieldsFromIDWrapper(mp3TableFile);
            mp3TableFile.setChanged();
            buttonHandler.getSaveAllBtn().setDisable(false);
            refreshDragAndDropArea();
        });

        // Enabled only for exactly one clipboard file whose name Controller.isMp3File accepts; the
        // short-circuit order keeps get(0) from running on a null or empty list.
        pasteTag.setDisable(files == null || files.size() != 1 || !Controller.isMp3File(files.get(0).getName()));

        final MenuItem pasteTagWithoutTitle = createMenuItem("dragndroptable.contextmenu.pasteTagWithoutTitle", event -> {
            Mp3TableFile mp3TableFile;
            try {
                mp3TableFile = new Mp3TableFile(files.get(0));
            } catch (InvalidDataException | IOException | UnsupportedTagException ex) {
                logger.error("Cannot read file when paste tag", ex);
                return;
            }
            // The current title is saved before the form is filled and written back afterwards, so
            // every field except the title takes the copied values.
            final String title = getId3TagMainFields().getSongFin().getText();
            fillFinFieldsFromIDWrapper(mp3TableFile);
            getId3TagMainFields().getSongFin().setText(title);
            mp3TableFile.setChanged();
            buttonHandler.getSaveAllBtn().setDisable(false);
            refreshDragAndDropArea();
        });
        // Uses the same enable rule as pasteTag, since both read the same single clipboard file.
        pasteTagWithoutTitle.setDisable(pasteTag.isDisable());

        final MenuItem deleteTag = createMenuItem("dragndroptable.contextmenu.deleteTags", event -> {
            // Strips ID3v1, ID3v2 and custom tags in memory and clears the wrapper; files are only
            // marked changed and Save All is enabled, nothing here writes them.
            getSelectedMp3Files().forEach(t -> {
                t.getMp3File().removeId3v1Tag();
                t.getMp3File().removeId3v2Tag();
                t.getMp3File().removeCustomTag();
                t.setID3Wrapper(null, null);
                t.setChanged();
            });
            fillMP3FileToForm();
            buttonHandler.getSaveAllBtn().setDisable(false);
            refreshDragAndDropArea();
        });

        // These items fire the toolbar buttons, so they run the same handlers; ButtonBase.fire()
        // does nothing while the button is disabled, so the item then has no effect.
        final MenuItem searchLyric = createMenuItem("dragndroptable.contextmenu.searchLyric", event -> buttonHandler.getSearchLyricBtn().fire());
        final MenuItem addTags     = createMenuItem("dragndroptable.contextmenu.addTags", event -> buttonHandler.getSearchBtn().fire());
        final MenuItem saveFile    = createMenuItem("dragndroptable.contextmenu.saveFile", event -> buttonHandler.getSaveMp3TagsBtn().fire());

        // Each separator is its own instance because one menu item can appear in a menu only once.
        final SeparatorMenuItem separatorMenuItem = new SeparatorMenuItem();
        final SeparatorMenuItem separatorMenuItem1 = new SeparatorMenuItem();

        // Single-file order: open, open folder, play, separator, copy, delete, remove, separator,
        // copy tag, paste tag, paste without title, delete tags, separator, add tags, search
        // lyric, save. The multiple-file menu drops the open, play and tag clipboard items and
        // ends with create playlist.
        if (!isMultipleSelectionHandler) {
            menu.getItems().addAll(openFile, openFolder, playFile, separatorMenuItem1);
        }

        menu.getItems().addAll(copyFile, deleteFile, removeFile, separatorMenuItem);

        if (!isMultipleSelectionHandler) {
            menu.getItems().addAll(copyTag, pasteTag, pasteTagWithoutTitle);
        }

        menu.getItems().add(deleteTag);
        menu.getItems().addAll(new SeparatorMenuItem(), addTags);

        if (isMultipleSelectionHandler) {
            menu.getItems().addAll(createPlaylist);
        }
        else {
            menu.getItems().addAll(searchLyric, saveFile);
        }

        return menu;
    }

    /**
     * Looks up the visible label by key in Controller.resourceBundle and attaches the action
     * handler.
     */
    private MenuItem createMenuItem(String menuEntryName, EventHandler<ActionEvent> value) {
        final MenuItem menuItem = new MenuItem(Controller.resourceBundle.getString(menuEntryName));
        menuItem.setOnAction(value);
        return menuItem;
    }

    /**
     * Generates a double click event to start playing the song.
     * Depending on the property 'playWithInternalMediaPlayer' the song will played
     * internal or with an external media player.
     */
    public void createDoubleClickEvent() {
        // parseBoolean gives false for a missing property or anything but "true" in any case, so
        // the external player is the default.
        if (Boolean.parseBoolean(PropertyFileHandler.getInstance().getProperty("playWithInternalMediaPlayer"))) {
            mediaController.stopPlaying();
            mediaController.playMusic();
        } else {
            try {
                Desktop.getDesktop().open(new File(getSingleSelectedFile().getMp3File().getFilename()));
            } catch (IOException e) {
                logger.error("Cannot open file", e);
            }
        }
    }

    public abstract void openExtendedTagEditor();

    /**
     * Menu actions call this when clicked, not when the menu is built, so they act on the
     * selection at click time.
     */
    public abstract List<Mp3TableFile> getSelectedMp3Files();

    public FXID3TagMainFields getId3TagMainFields() {
        return id3TagMainFields;
    }

    FXSearchFields getSearchFields() {
        return searchFields;
    }

    /**
     * Show the multiple responses to select the right mp3tag object.
     * @param mp3TagObjects found mp3TagObjects
     */
    Mp3TagObject createMp3TagObjectFromResponse(List<Mp3TagObject> mp3TagObjects) {
        // Several results open a choice dialog preselecting the first, styled with the theme
        // stylesheet named by the "Theme" property (default "theme.css") under "fxml/"; cancelling
        // returns null. One result is returned without a dialog, and an empty list gives null.
        if (mp3TagObjects.size() > 1) {
            ChoiceDialog<Mp3TagObject> dialog = new ChoiceDialog<>(mp3TagObjects.get(0), mp3TagObjects);
            DialogPane d = dialog.getDialogPane();
            d.getStylesheets().add(this.getClass().getClassLoader().getResource("fxml/" + PropertyFileHandler.getInstance().getProperty("Theme", "theme.css")).toString());
            d.getStyleClass().add("myDialog");
            dialog.setTitle(Controller.resourceBundle.getString("chooseDialogTitle"));
            dialog.setHeaderText(Controller.resourceBundle.getString("chooseDialogTitle"));
            dialog.setContentText(Controller.resourceBundle.getString("chooseDialogText"));

            Optional<Mp3TagObject> result = dialog.showAndWait();
            return result.orElse(null);

        } else if (mp3TagObjects.size() == 1) {
            return mp3TagObjects.get(0);
        }

        return null;
    }

    FXButtonHandler getButtonHandler() {
        return buttonHandler;
    }

    /**
     * Compares the form fields for a mp3TableFile with its ID3Wrapper.
     * If something is not the same, the data from the form fields is written to the ID3Wrapper
     * and the mp3TableFile is marked as changed.
     *
     * @param selectedMp3File     mp3TableFile to compare
     * @param runInThread if true this action will not update the table yet
     */
    void compareFinFieldsWithID3Wrapper(Mp3TableFile selectedMp3File, boolean runInThread) {
        // Starts as true and each check can only turn it false, so one differing field is enough
        // to mark the file changed.
        boolean finFieldsAndID3Same = true;
        if (null != selectedMp3File) {
            // The wrapper is used without a null check, so the file must already have one.
            ID3Wrapper id3Wrapper = selectedMp3File.getId3Wrapper();
            finFieldsAndID3Same = isFinFieldsAndID3Same(finFieldsAndID3Same, id3Wrapper.getTrack(),
                    getId3TagMainFields().getTrackFin());

            finFieldsAndID3Same = isFinFieldsAndID3Same(finFieldsAndID3Same, id3Wrapper.getArtist(),
                    getId3TagMainFields().getArtistFin());

            finFieldsAndID3Same = isFinFieldsAndID3Same(finFieldsAndID3Same, id3Wrapper.getTitle(),
                    getId3TagMainFields().getSongFin());

            finFieldsAndID3Same = isFinFieldsAndID3Same(finFieldsAndID3Same, id3Wrapper.getAlbum(),
                    getId3TagMainFields().getAlbumFin());

            finFieldsAndID3Same = isFinFieldsAndID3Same(finFieldsAndID3Same, id3Wrapper.getYear(),
                    getId3TagMainFields().getYearFin());

            finFieldsAndID3Same = isFinFieldsAndID3Same(finFieldsAndID3Same, id3Wrapper.getAlbumArtist(),
                    getId3TagMainFields().getAlbumArtistFin());

            // The genre counts as changed only when a value is chosen, its id differs from the
            // wrapper's, and the id is not -1.
            if (getId3TagMainFields().getGenre().getValue() != null &&
                    getId3TagMainFields().getGenre().getValue().getId() != id3Wrapper.getGenre() &&
                    getId3TagMainFields().getGenre().getValue().getId() != -1) {
                finFieldsAndID3Same = false;
            }

            // The cover-changed flag is reset as soon as it is read, so a single cover change
            // marks only the file compared at that moment. The chosen cover replaces the
            // placeholder, so it is written also into a file that had none.
            if (CoverImageHandler.getInstance().isAlbumCoverChanged()) {
                CoverImageHandler.getInstance().setAlbumCoverChanged(false);
                selectedMp3File.setHasPlaceholderAlbumCover(false);
                finFieldsAndID3Same = false;
            }

            // convertFinFieldsToWrapper receives the placeholder flag after the reset above, so a
            // newly chosen cover is written as well.
            if (!finFieldsAndID3Same) {
                // write changed data also to the id3wrapper
                selectedMp3File.setChanged();
                buttonHandler.getSaveAllBtn().setDisable(false);
                id3Wrapper = getId3TagMainFields().convertFinFieldsToWrapper(id3Wrapper, selectedMp3File.isHasPlaceholderAlbumCover());
                selectedMp3File.setID3Wrapper(id3Wrapper);

                // When runInThread is true, the table refresh is left to the caller. This avoids
                // one redraw per file during batch runs.
                if (!runInThread) {
                    refreshDragAndDropArea();
                }
            }
        }
    }

    /**
     * Write all data from Mp3TagObject to the id3Wrapper
     *
     * @param mp3TableFile mp3TableFile whose ID3Wrapper is filled
     * @param mp3TagObject mp3TagObject with the tag data
     */
    void writeMp3ObjectToId3Wrapper(Mp3TableFile mp3TableFile, Mp3TagObject mp3TagObject) {

        // Keys are ID3Wrapper bean property names that BeanUtils maps to setters, e.g.
        // "albumArtist" to setAlbumArtist, so a key must match a setter exactly.
        final HashMap<String, Object> properties = new HashMap<>();

        properties.put("title", mp3TagObject.getSong());
        properties.put("artist", mp3TagObject.getArtist());
        properties.put("album", mp3TagObject.getAlbum());
        properties.put("year", mp3TagObject.getYear());
        properties.put("track", mp3TagObject.getTrackNumber());
        properties.put("genre", (mp3TagObject.getGenre() == null) ? null : mp3TagObject.getGenre().getId());
        properties.put("comment", mp3TagObject.getComment());
        properties.put("albumArtist", mp3TagObject.getAlbumArtist());
        properties.put("composer", mp3TagObject.getComposer());
        properties.put("url", mp3TagObject.getURL());
        properties.put("copyright", mp3TagObject.getCopyright());

        // If either tag is missing, both are replaced by a new ID3v1Tag and ID3v23Tag, which also
        // drops the tag that did exist.
        if (null == mp3TableFile.getId3Wrapper().getId3v2Tag() || null == mp3TableFile.getId3Wrapper().getId3v1Tag()) {
            mp3TableFile.setID3Wrapper(new ID3v1Tag(), new ID3v23Tag());
        }

        // Null values are skipped, so the wrapper keeps its old value for any field the search
        // left empty; a failing property is logged and the rest are still set.
        for (final Map.Entry<String, Object> entry : properties.entrySet()) {
            try {
                if (null != entry.getValue()) {
                    BeanUtils.setProperty(mp3TableFile.getId3Wrapper(), entry.getKey(), entry.getValue());
                }
            } catch (IllegalAccessException | InvocationTargetException e) {
                logger.error("Cannot set property to ID3Wrapper", e);
            }
        }
        // Publisher and BPM are set directly on the ID3v2 tag, outside the null check above, since
        // ID3v1 has no such fields.
        mp3TableFile.getId3Wrapper().getId3v2Tag().setPublisher(mp3TagObject.getPublisher());
        mp3TableFile.getId3Wrapper().getId3v2Tag().setBPM(mp3TagObject.getBpm());

        if (mp3TagObject.getAlbumCover() != null) {
            // The cover is stored as bytes from the form's converter with the MIME type
            // "image/jpeg", whatever the source image was.
            mp3TableFile.getId3Wrapper().setAlbumImage(getId3TagMainFields().getByteArrayFromImage(mp3TagObject.getAlbumCover()), "image/jpeg");
        }
    }

    /**
     * Applies one state to all five buttons; the overload below sets them one by one.
     */
    void setButtonsDisableStatus(boolean disableStatus) {
        setButtonsDisableStatus(disableStatus, disableStatus, disableStatus, disableStatus, disableStatus);
    }

    void setButtonsDisableStatus(boolean saveButton, boolean customizeButton, boolean searchButton,
                                 boolean lyricButton, boolean extendedTagBtn) {
        buttonHandler.getSaveMp3TagsBtn().setDisable(saveButton);
        buttonHandler.getCustomizeButton().setDisable(customizeButton);
        buttonHandler.getSearchBtn().setDisable(searchButton);
        buttonHandler.getSearchLyricBtn().setDisable(lyricButton);
        buttonHandler.getExtendedTagEditorBtn().setDisable(extendedTagBtn);
    }

    CoverImageHandler getCoverImageHandler() {
        return coverImageHandler;
    }

    MediaController getMediaController() {
        return mediaController;
    }

    /**
     * Fill the form fields with data from id3Wrapper.
     * @param selectedMp3File selected mp3TableFile
     */
    void fillFinFieldsFromIDWrapper(Mp3TableFile selectedMp3File) {
        // Values are trimmed before display; StringUtils.trim returns null for a null value, so a
        // missing wrapper field sets null text.
        final ID3Wrapper id3Wrapper = selectedMp3File.getId3Wrapper();
        getId3TagMainFields().getArtistFin().setText(StringUtils.trim(id3Wrapper.getArtist()));
        getId3TagMainFields().getSongFin().setText(StringUtils.trim(id3Wrapper.getTitle()));
        getId3TagMainFields().getAlbumFin().setText(StringUtils.trim(id3Wrapper.getAlbum()));
        getId3TagMainFields().getTrackFin().setText(StringUtils.trim(id3Wrapper.getTrack()));
        getId3TagMainFields().getYearFin().setText(StringUtils.trim(id3Wrapper.getYear()));

        // The genre box is set from the wrapper's numeric genre id through Genre.getGenreByIntId.
        getId3TagMainFields().getGenre().setValue(Genre.getGenreByIntId(id3Wrapper.getGenre()));
        getId3TagMainFields().getAlbumArtistFin().setText(StringUtils.trim(id3Wrapper.getAlbumArtist()));
        fillImageToCoverPicture(selectedMp3File);
    }

    /**
     * Fill the image from ID3Wrapper to CoverPicture.
     * @param selectedMp3File selected mp3TableFile
     */
    void fillImageToCoverPicture(Mp3TableFile selectedMp3File) {
        // When the wrapper holds no image, nothing is done, so the cover shown before stays on
        // screen.
        final byte[] imageData = selectedMp3File.getId3Wrapper().getAlbumImage();
        if (imageData != null) {
            ByteArrayInputStream in = new ByteArrayInputStream(imageData);
            Image img = new Image(in);
            // Whatever boolean setCoverImage returns is stored as the file's placeholder flag,
            // which later guides convertFinFieldsToWrapper.
            selectedMp3File.setHasPlaceholderAlbumCover(getCoverImageHandler().setCoverImage(img));
        }
    }

    void openExtendedTagEditor(List<Mp3TableFile> selectedMp3Files) {
        ExtendedTagEditor extendedTagEditor = new ExtendedTagEditor(selectedMp3Files);
        Optional<Boolean> dialogResult = extendedTagEditor.openEditor();

        // Only an explicit true result refreshes the table and enables Save All; a cancelled or
        // empty result leaves both alone.
        if (dialogResult.isPresent() && dialogResult.get()) {
            refreshDragAndDropArea();
            buttonHandler.getSaveAllBtn().setDisable(false);
        }
    }

    LoadingHandler getLoadingHandler() {
        return loadingHandler;
    }

    /**
     * Check whether a form field differs from the ID3Wrapper value.
     * @param finFieldsAndID3Same current comparison result
     * @param id3Value value from id3wrapper
     * @param textField form field to compare
     * @return false if the field differs, otherwise the given comparison result
     */
    private boolean isFinFieldsAndID3Same(boolean finFieldsAndID3Same, String id3Value, TextField textField) {
        // Field and value match when both are null or the text equals the trimmed value, so "Abba"
        // matches " Abba ". A mismatch counts only if the text is non-null and not
        // Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS, so "Abba" against a null value is a change.
        if (!(
                textField.getText() == null
                        ? null == id3Value
                        : textField.getText().equals(StringUtils.trim(id3Value))
        ))
            if (textField.getText() != null && !textField.getText().equals(Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS)) {
                finFieldsAndID3Same = false;
            }
        return finFieldsAndID3Same;
    }

    /**
     * Remove the given file from Table and refresh the table
     * @param file file to remove
     * @param mp3TableFiles mp3TableFiles to look in
     */
    private synchronized void removeFileFromDragAndDropArea(File file, ArrayList<Mp3TableFile> mp3TableFiles) {
        // Files match by absolute path; after the first match is removed the loop breaks at once,
        // so the for-each never goes on over the changed list. The method is synchronized on this
        // handler.
        for (final Mp3TableFile mp3TableFile : mp3TableFiles) {
            if (mp3TableFile.getFile().getAbsoluteFile().equals(file.getAbsoluteFile())) {
                mp3TableFiles.remove(mp3TableFile);
                refreshDragAndDropArea();
                break;
            }
        }
        // The selection is cleared even when no file matched, so the form no longer refers to a
        // removed row.
        dragndroparea.getSelectionModel().clearSelection();
    }

    /**
     * Replaces the system clipboard content with the selected files' paths as a file list, which
     * file managers and pasteTag can read back.
     */
    private void copyFile() {
        final Clipboard clipboard       = Clipboard.getSystemClipboard();
        final ClipboardContent content  = new ClipboardContent();
        content.putFilesByPath(getSelectedMp3Files().stream().map(m -> m.getMp3File().getFilename()).collect(Collectors.toList()));
        clipboard.setContent(content);
    }
}
