/*
 * Stands in for the selection when no file is selected: it clears the tag form, search fields and
 * cover, and disables playback. Its query methods return null or an empty list, and its editing
 * actions do nothing. All shared form and button access comes from AbstractSelectionHandler.
 */
package mp3tag.selectionHandler;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TableView;

import mp3tag.LoadingHandler;
import mp3tag.MediaController;
import mp3tag.items.FXButtonHandler;
import mp3tag.items.FXID3TagMainFields;
import mp3tag.items.FXSearchFields;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TagObject;

public class EmtpySelectionHandler extends AbstractSelectionHandler {

  public EmtpySelectionHandler(Mp3TableFile selectedFile,
                               FXSearchFields searchFields,
                               FXID3TagMainFields fxid3TagMainFields,
                               FXButtonHandler buttonHandler,
                               TableView<Mp3TableFile> dragndroparea,
                               LoadingHandler loadingHandler,
                               MediaController mediaController) {
    super(searchFields, fxid3TagMainFields, buttonHandler, dragndroparea, loadingHandler, mediaController);
    // Disables the edit buttons and hides batch search at construction, so no action can be
    // started without a selection.
    setButtonsDisableStatus(true);
    getButtonHandler().getBatchMp3Search().setVisible(false);
  }


  @Override
  public void fillMP3FileToForm() {
    // Clearing the tag fields, search fields and cover together leaves no value from the previous
    // selection on screen.
    getId3TagMainFields().setAllFieldsToNull();
    getSearchFields().setAllFieldsToNull();
    getCoverImageHandler().setCoverImage(null);
    getMediaController().setDisable();
  }

  @Override
  public Mp3TableFile getSingleSelectedFile() {
    // Callers must handle null here, because there is no single file to return.
    return null;
  }

  @Override
  public void checkFinFieldsAndID3Wrapper(boolean runInThread) {

  }

  @Override
  public void addMp3TagObjectsToSong(List<Mp3TagObject> mp3TagObjects) {

  }

  @Override
  public void openExtendedTagEditor() {

  }

  @Override
  public List<Mp3TableFile> getSelectedMp3Files() {
    // A fresh empty list is returned on each call, so callers can iterate over it without a null
    // check.
    return new ArrayList<>();
  }
}
