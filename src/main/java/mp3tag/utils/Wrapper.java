/*
 * Carries out the three bulk conversions on every file in the current selection. Each action shows
 * the blocking rectangle and asks for its settings in a dialog seeded from the single selected
 * file. It then applies the result to all selected files, refreshes the selection views and hides
 * the rectangle again. The selection handler, the blocking rectangle and the resource bundle are
 * supplied at construction and shared by all three actions.
 */
package mp3tag.utils;

import com.github.fsmeins.traynotification.notification.NotificationType;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.scene.control.Alert;

import mp3tag.MediaController;
import mp3tag.controlsfx.BlockingRectangle;
import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.dialogHandler.StaticDialogHandler;
import mp3tag.dialogHandler.StaticNotificationHandler;
import mp3tag.selectionHandler.AbstractSelectionHandler;
import mp3tag.selectionHandler.SingleFileSelectionHandler;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;

public class Wrapper {

    private final Logger logger = Logger.getLogger(Wrapper.class);

    private final BlockingRectangle blockingRectangle;
    private final AbstractSelectionHandler selectionHandler;
    private ResourceBundle resourceBundle;

    public Wrapper(BlockingRectangle blockingRectangle, AbstractSelectionHandler selectionHandler, ResourceBundle resourceBundle) {
        this.blockingRectangle = blockingRectangle;
        this.selectionHandler = selectionHandler;
        this.resourceBundle = resourceBundle;
    }

    /**
     * Parses each selected file's own name with the chosen format and writes the captured values
     * into its tag. Keys are built with the ID3v2 prefix, so nested-tag fields reach the inner tag
     * through setNestedProperty.
     */
    public void convertFilenameToWrapper() {
        blockingRectangle.showBlockingRectangle(true);
        // Cancelling the dialog gives an empty Optional: nothing changes, nothing is refreshed,
        // and the rectangle is still hidden below.
        Optional<String> convertFormat = StaticDialogHandler.createConvertFilenameToWrapperDialog(selectionHandler.getSingleSelectedFile().getFilename());
        convertFormat.ifPresent(s -> {
            selectionHandler.getSelectedMp3Files().forEach(mp3TableFile -> {
                Map<String, String> methodValues = Converter.filenameToID3WrapperConverter(mp3TableFile.getFilename(), s, false);
                methodValues.forEach((k, v) -> {
                    try {
                        // A setter that fails is logged and skipped; the file is marked changed
                        // for each value set successfully.
                        PropertyUtils.setNestedProperty(mp3TableFile.getId3Wrapper(), k, v);
                        mp3TableFile.setChanged();
                    } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                        logger.error("Error in convert filename to wrapper setter reflection", e);
                    }
                });
            });
            // Both views are refreshed once, after every file has been processed, so the form
            // shows the new tag values.
            selectionHandler.refreshDragAndDropArea();
            selectionHandler.fillMP3FileToForm();
        });
        blockingRectangle.showBlockingRectangle(false);
    }

    /**
     * Renames the selected files by saving each one with the filename format chosen in the dialog.
     */
    public void convertWrapperToFilename(MediaController mediaController) {
        blockingRectangle.showBlockingRectangle(true);
        Optional<String> filenameFormat = StaticDialogHandler
                .createConvertWrapperToFilenameConverter(selectionHandler.getSingleSelectedFile().getId3Wrapper());
        filenameFormat.ifPresent(s -> selectionHandler.getSelectedMp3Files().forEach(mp3TableFile -> {
            try {
                // A failed save shows a warning for that file and the loop goes on with the
                // remaining files.
                mp3TableFile.saveMp3File(s, false);
            } catch (Exception e) {
                StaticAlertHandler
                        .createAlert(Alert.AlertType.WARNING, resourceBundle.getString("error.savingFile"),
                                resourceBundle.getString("error.savingFile.message"));
                logger.error("Cannot convert wrapper to filename", e);
            }
        }));
        // Unlike the other two actions, the refresh and the player update run even when the dialog
        // was cancelled.
        selectionHandler.refreshDragAndDropArea();
        if (selectionHandler instanceof SingleFileSelectionHandler) {
            // In single-file mode, the player is pointed at the path the selected file's mp3
            // object reports after the saves.
            mediaController.setCurrentFile(new File(selectionHandler.getSingleSelectedFile().getMp3File().getFilename()));
        }
        blockingRectangle.showBlockingRectangle(false);
    }

    /**
     * Copies one tag field into another for each selected file. The source is read as a plain
     * property of the wrapper, while the target is set as a nested path.
     */
    public void convertWrapperToWrapper() {
        blockingRectangle.showBlockingRectangle(true);
        Optional<StaticDialogHandler.ConverterToConverterPair> wrapperValues = StaticDialogHandler.
                createConvertWrapperToWrapperConverter(selectionHandler.getSingleSelectedFile());
        wrapperValues.ifPresent(converterToConverterPair -> {
            selectionHandler.getSelectedMp3Files().forEach(mp3TableFile -> {
                try {
                    PropertyUtils.setNestedProperty(mp3TableFile.getId3Wrapper(), converterToConverterPair.getTargetField(),
                            PropertyUtils.getProperty(mp3TableFile.getId3Wrapper(), converterToConverterPair.getSourceField()));
                    mp3TableFile.setChanged();
                } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                    // A reflection failure raises an error notification for that file and the loop
                    // continues with the other files.
                    StaticNotificationHandler.createNotification(NotificationType.ERROR,
                            resourceBundle.getString("converter.dialog.wrapperToWrapper.error.title"),
                            resourceBundle.getString("converter.dialog.wrapperToWrapper.error.message"));
                    logger.error("Convert Wrapper to wrapper: Error in Reflection", e);
                }
            });
            selectionHandler.refreshDragAndDropArea();
            selectionHandler.fillMP3FileToForm();
        });
        blockingRectangle.showBlockingRectangle(false);
    }
}
