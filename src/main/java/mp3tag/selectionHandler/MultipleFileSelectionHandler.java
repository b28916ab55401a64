/*
 * Drives the tag form when several table files are selected. Each tag field shows the shared
 * value, or a placeholder where the files differ. A batch button searches an album, then song
 * information, for each file and writes the results into its ID3 data. An album compare window can
 * also pair fetched tag objects with files by position. After each write, the table is refreshed,
 * the summary fields are rebuilt and Save All is enabled.
 */
package mp3tag.selectionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.concurrent.Task;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import mp3tag.AlbumCompareController;
import mp3tag.Controller;
import mp3tag.LoadingHandler;
import mp3tag.MediaController;
import mp3tag.items.FXButtonHandler;
import mp3tag.items.FXID3TagMainFields;
import mp3tag.items.FXSearchFields;
import mp3tag.items.Genre;
import mp3tag.items.Mp3TableFile.EmptyMp3TableFile;
import mp3tag.items.Mp3TableFile.IMp3TableFile;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TagObject;
import mp3tag.tagManager.AlbumListObject;
import mp3tag.user.UserController;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class MultipleFileSelectionHandler extends AbstractSelectionHandler {

  private final Logger logger = Logger.getLogger(MultipleFileSelectionHandler.class);

  private final List<Mp3TableFile> selectedMp3Files;
  private Controller controller;
  private TableView<Mp3TableFile> dragndroparea;


  public MultipleFileSelectionHandler(Controller controller,
                                      List<Mp3TableFile> selectedMp3Files,
                                      FXSearchFields searchFields,
                                      FXID3TagMainFields fxid3TagMainFields,
                                      FXButtonHandler buttonHandler,
                                      TableView<Mp3TableFile> dragndroparea,
                                      LoadingHandler loadingHandler,
                                      MediaController mediaController) {

    super(searchFields,
            fxid3TagMainFields,
            buttonHandler,
            dragndroparea,
            loadingHandler,
            mediaController
            );
    this.controller = controller;
    // The selection is copied, so later changes to the caller's list do not change which files
    // this handler works on.
    this.selectedMp3Files = new ArrayList<>(selectedMp3Files);
    this.dragndroparea = dragndroparea;
    // The batch button handler is set once here and reads selectedMp3Files each time it runs.
    createBatchButtonAction();
  }


  @Override
  public synchronized void checkFinFieldsAndID3Wrapper(final boolean runInThread) {
    for (Mp3TableFile currentFile : selectedMp3Files) {
      super.compareFinFieldsWithID3Wrapper(currentFile, runInThread);
    }
  }

  @Override
  public void addMp3TagObjectsToSong(List<Mp3TagObject> mp3TagObjects) {
    var albumCompareController = new AlbumCompareController(mp3TagObjects, selectedMp3Files);
    if(logger.isInfoEnabled()) {
      logger.info("Open album compare window for selected files " + selectedMp3Files.stream().
              map(Mp3TableFile::toString).
              collect(Collectors.joining(", ")));
    }

    // An empty Optional means the compare window was closed without confirming, and nothing is
    // written.
    Optional<List<IMp3TableFile>> mp3TableFiles = albumCompareController.createAlbumCompareWindow();

    if(mp3TableFiles.isPresent()) {
      //go through existing list of mp3tablefiles
      for (int i=0; i < mp3TableFiles.get().size(); i++) {
        // Pairing is by index: the i-th returned file gets the i-th tag object. EmptyMp3TableFile
        // entries are skipped, so their tag objects are not applied, and any returned entries
        // beyond the tag list are ignored.
        if(!(mp3TableFiles.get().get(i) instanceof EmptyMp3TableFile)) {
          if (i < mp3TableFiles.get().size() && i < mp3TagObjects.size()) {
            writeMp3ObjectToId3Wrapper((Mp3TableFile) mp3TableFiles.get().get(i), mp3TagObjects.get(i));
            mp3TableFiles.get().get(i).setChanged();
          }
        }
      }
      // The table is refreshed after all writes, so it shows every changed file at once.
      refreshDragAndDropArea();

      getButtonHandler().getSaveAllBtn().setDisable(false);

      // The summary fields are rebuilt from the new ID3 data, so fields that now agree lose the
      // differing-tags placeholder.
      fillFinFieldsFromMultipleFiles();
      logger.info("Add mp3 infos to selected files");
    } else {
      logger.info("Close the album window.");
    }
  }

  @Override
  public void openExtendedTagEditor() {
    super.openExtendedTagEditor(selectedMp3Files);
  }


  @Override
  public void fillMP3FileToForm() {

    //User can only save or open the extended editor(), open the batch mp3 search for multiple files
    setButtonsDisableStatus(true,
            true,
            false,
            true,
            false);

    getButtonHandler().getBatchMp3Search().setVisible(true);

    // Clearing the player's current file stops it from pointing at any single file of the
    // selection.
    getMediaController().setCurrentFile(null);

    fillFinFieldsFromMultipleFiles();
    // Expects a non-empty selection; the cover always comes from the first selected file.
    fillImageToCoverPicture(selectedMp3Files.get(0));

    //get first object which has album
    Optional<Mp3TableFile> albumFile = selectedMp3Files.stream().
            filter(file -> Controller.isStringNotNullOrEmpty(file.getAlbum())).
            findFirst();

    //set searchfields with artist and song
    getSearchFields().getArtist().setText(albumFile.map(Mp3TableFile::getTrackArtist).orElse(""));
    // The song search field is filled with the album name, so the search runs per album. If no
    // file has an album, both search fields are left empty.
    getSearchFields().getSong().setText(albumFile.map(Mp3TableFile::getAlbum).orElse(""));
  }


  @Override
  public Mp3TableFile getSingleSelectedFile() {
    // Returns the first file of the selection; an empty selection would fail here.
    return selectedMp3Files.get(0);
  }

  @Override
  public List<Mp3TableFile> getSelectedMp3Files() {
    // Returns the handler's own copy, so changes made by callers affect this handler.
    return selectedMp3Files;
  }

  /**
   * Tracks one tag field across the selection: the value from the first file, and whether every
   * file checked so far had that same value.
   */
  class FieldProperty {

    private String propertyValue;
    private boolean propertyEquals;

    @Override
    public int hashCode() {
      return propertyValue != null ? propertyValue.hashCode() : 0;
    }

    String getPropertyValue() {
      return propertyValue;
    }

    void setPropertyValue(String propertyValue) {
      this.propertyValue = propertyValue;
    }

    boolean isPropertyEquals() {
      return propertyEquals;
    }

    void setPropertyEquals(boolean propertyEquals) {
      this.propertyEquals = propertyEquals;
    }

    boolean propertyValueEquals(String s) {
      // Null-safe comparison: two null values count as equal, and a null never equals a non-null
      // string.
      return this.propertyValue != null ? this.propertyValue.equals(s) : s == null;
    }
  }

  private void createBatchButtonAction() {
    getButtonHandler().getBatchMp3Search().setOnAction( event -> {
      // Nothing is searched unless the user controller reports a logged-in user.
      if(UserController.getInstance().isUserLoggedIn(true)) {

        //create map of fitting album
        var searchResults = new HashMap<Mp3TableFile, AlbumListObject>();

        //iterate over list of mp3 files
        for (int i = 0; i< selectedMp3Files.size(); i++) {
          this.controller.getLoadingHandler().showLoadingIndicator(Controller.resourceBundle.getString("loading.searchSong"));

          Mp3TableFile mp3TableFile = selectedMp3Files.get(i);

          // Each file's search uses the artist and song from its own search fields, not from the
          // form.
          Task<AlbumListObject> albumListObjectTask = this.controller.searchAlbumListObject(mp3TableFile.getSearchFields().getArtist(),
                  mp3TableFile.getSearchFields().getSong());

          // Each album search runs on its own thread, so the files are searched concurrently.
          Thread thread = new Thread(albumListObjectTask);
          thread.start();

          albumListObjectTask.setOnSucceeded(albumSearchEvent -> {
            controller.getLoadingHandler().hideLoadingIndicator();
            // Results are collected per file. The song searches start only once the map holds as
            // many entries as there are selected files, which is the check below.
            searchResults.put(mp3TableFile, albumListObjectTask.getValue());

            // once every album search is done, look up the song information for each file
            if(searchResults.size() == selectedMp3Files.size()) {

              searchResults.forEach((key, value) -> {
                // The final true argument and this handler are passed through to the controller's
                // song search, and the result is applied to this file only.
                Task<List<Mp3TagObject>> listTask = controller.searchSongInformation(this,
                        key.getSearchFields().getArtist(),
                        key.getSearchFields().getSong(),
                        value,
                        true);

                if (listTask != null) {
                  // Polls every 100 ms until the song task is no longer running, and only then
                  // attaches its success handler.
                  while (listTask.isRunning()) {
                    try {
                      Thread.sleep(100);
                    } catch (InterruptedException ex) {
                      ex.printStackTrace();
                    }
                  }
                  listTask.setOnSucceeded(songSearchEvent -> {
                    controller.getLoadingHandler().hideLoadingIndicator();
                    addMp3TagObjectsToBatchSong(listTask.getValue(), key);
                  });
                }
              });
            }
          });
          // A failed search counts as one without an album, so the other files still get theirs.
          albumListObjectTask.setOnFailed(albumListObjectTask.getOnSucceeded());
        }
      }
    });
  }


  private synchronized void addMp3TagObjectsToBatchSong(List<Mp3TagObject> mp3TagObjects, Mp3TableFile selectedMp3File) {

    // The base class picks one tag object from the response; if it returns null, this file is left
    // unchanged.
    Mp3TagObject mp3TagObject = super.createMp3TagObjectFromResponse(mp3TagObjects);

    if (mp3TagObject != null) {

      writeMp3ObjectToId3Wrapper(selectedMp3File, mp3TagObject);

      refreshDragAndDropArea();
      fillFinFieldsFromMultipleFiles();

      // Marking the file changed and enabling Save All lets the batch result be saved with the
      // other edits.
      selectedMp3File.setChanged();

      getButtonHandler().getSaveAllBtn().setDisable(false);
    }
  }

  /**
   * Runs every selected file through checkFieldProperty for each field. For example, artists "A",
   * "A", "B" leave artist unequal, so its field shows the differing-tags placeholder.
   */
  private void fillFinFieldsFromMultipleFiles() {

    FieldProperty artist = null;
    FieldProperty title = null;
    FieldProperty track = null;
    FieldProperty genre = null;
    FieldProperty album = null;
    FieldProperty year = null;
    FieldProperty albumArtist = null;


    for (Mp3TableFile currentFile : selectedMp3Files) {

      //check if field equals
      artist = checkFieldProperty(artist, currentFile.getTrackArtist());
      title = checkFieldProperty(title, currentFile.getTitle());
      track = checkFieldProperty(track, currentFile.getId3Wrapper().getTrack());
      // Genre is compared as text; only when every file agrees is it parsed back to an int and
      // mapped to a Genre, otherwise Genre.Placeholder is shown.
      genre = checkFieldProperty(genre, currentFile.getId3Wrapper().getGenre() + "");
      album = checkFieldProperty(album, currentFile.getId3Wrapper().getAlbum());
      year = checkFieldProperty(year, currentFile.getId3Wrapper().getYear());
      albumArtist = checkFieldProperty(albumArtist, currentFile.getId3Wrapper().getAlbumArtist());

    }

    //set property value to field
    setPropertyValueToField(getId3TagMainFields().getArtistFin(), artist);
    setPropertyValueToField(getId3TagMainFields().getSongFin(), title);
    setPropertyValueToField(getId3TagMainFields().getTrackFin(), track);
    getId3TagMainFields().getGenre().setValue(
            genre.isPropertyEquals() ? Genre.getGenreByIntId(Integer.parseInt(genre.getPropertyValue())) : Genre.Placeholder);
    setPropertyValueToField(getId3TagMainFields().getAlbumFin(), album);
    setPropertyValueToField(getId3TagMainFields().getYearFin(), year);
    setPropertyValueToField(getId3TagMainFields().getAlbumArtistFin(), albumArtist);
  }

  private void setPropertyValueToField(TextField textField, FieldProperty fieldProperty) {
    // Shared values are trimmed before display; differing values show the controller's placeholder
    // instead.
    textField.setText(fieldProperty.isPropertyEquals() ? StringUtils.trim(fieldProperty.getPropertyValue()) :
            Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS);
  }

  @NotNull
  private FieldProperty checkFieldProperty(FieldProperty fieldProperty, String currentFieldValue) {

    if (fieldProperty == null) {
      fieldProperty = new FieldProperty();

      fieldProperty.setPropertyValue(currentFieldValue);
      fieldProperty.setPropertyEquals(true);

    } else {

      // Once a mismatch is found the flag stays false. Otherwise the current value is compared
      // with the first file's stored value, which is never replaced.
      fieldProperty.setPropertyEquals(
              !fieldProperty.isPropertyEquals()
                      ? fieldProperty.isPropertyEquals()
                      : fieldProperty.propertyValueEquals(currentFieldValue));
    }

    return fieldProperty;
  }
}
