/*
 * Cuts the temporary copy of an MP3 down to a span the user picks. createCustomizeWindow reads the
 * copy and shows a dialog with start and end fields, whose OK button stays disabled until
 * parseTimes accepts both. It then calls cutAudio and reports either the new length or the error.
 * cutAudio walks the MPEG frames, writes only the chosen ones back to the temporary file, adds the
 * old tags again and lets TemporaryFileHandler rename the result.
 */
package mp3tag.manipulateAudio;

import com.github.fsmeins.traynotification.notification.NotificationType;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.MpegFrame;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import mp3tag.Controller;
import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.dialogHandler.StaticDialogHandler;
import mp3tag.dialogHandler.StaticNotificationHandler;
import mp3tag.items.TemporaryFileHandler;

import org.apache.log4j.Logger;

/**
 * Cuts an MP3 file to a start and end time. The work is done on the temporary copy, which replaces
 * the file with its tags kept.
 */
public class ManipulateAudio {

    private final Logger logger = Logger.getLogger(ManipulateAudio.class);
    private final TemporaryFileHandler temporaryFileHandler;

    public ManipulateAudio(TemporaryFileHandler temporaryFileHandler) {
        this.temporaryFileHandler = temporaryFileHandler;
    }

    public void createCustomizeWindow() throws IOException, UnsupportedTagException, InvalidDataException {
        Mp3File mp3File = new Mp3File(temporaryFileHandler.getTemporaryFile());
        // Dividing milliseconds by 1000.0 keeps the fraction, so a 183500 ms file shows 183.5, and
        // the end field starts at that value.
        double lengthInSeconds = mp3File.getLengthInMilliseconds() / 1000.0;

        Dialog<double[]> dialog = StaticDialogHandler.buildDialog(Controller.resourceBundle.getString("manipulateAudio.title"),
                temporaryFileHandler.getOriginalFile().getName() + "\n"
                        + Controller.resourceBundle.getString("manipulateAudio.length") + " " + lengthInSeconds, false);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        TextField start = new TextField("0");
        TextField end = new TextField(String.valueOf(lengthInSeconds));
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.addRow(0, new Label(Controller.resourceBundle.getString("manipulateAudio.start")), start);
        grid.addRow(1, new Label(Controller.resourceBundle.getString("manipulateAudio.end")), end);
        dialog.getDialogPane().setContent(grid);
        // Recomputed on every edit of either field, so OK is enabled only while parseTimes would
        // return a value.
        dialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(Bindings.createBooleanBinding(
                () -> parseTimes(start.getText(), end.getText(), lengthInSeconds).isEmpty(), start.textProperty(), end.textProperty()));
        // Cancel or closing the dialog yields null, which showAndWait turns into an empty
        // Optional, so nothing is cut.
        dialog.setResultConverter(button -> button == ButtonType.OK ? parseTimes(start.getText(), end.getText(), lengthInSeconds).orElse(null) : null);

        Optional<double[]> times = dialog.showAndWait();
        if (times.isPresent()) {
            // Errors while cutting are logged and shown in an alert; errors reading the file
            // before the dialog opens propagate to the caller.
            try {
                long newLength = cutAudio(mp3File, times.get()[0], times.get()[1]);
                StaticNotificationHandler.createNotification(NotificationType.SUCCESS,
                        Controller.resourceBundle.getString("manipulateAudio.success"),
                        Controller.resourceBundle.getString("manipulateAudio.length") + " " + newLength);
            } catch (Exception e) {
                logger.error("Cannot cut " + temporaryFileHandler.getOriginalFile(), e);
                StaticAlertHandler.createAlert(Controller.resourceBundle.getString("manipulateAudio.error"), temporaryFileHandler.getOriginalFile().getName(), e);
            }
        }
    }

    /**
     * @return start and end in seconds, when both are numbers with 0 &lt;= start &lt; end &lt;= length
     */
    static Optional<double[]> parseTimes(String start, String end, double lengthInSeconds) {
        // Example with a length of 200: "10" and "30" give [10, 30], while "30" and "10", "-1" and
        // "5", "10" and "201", or "abc" give empty. Equal start and end are refused.
        try {
            double startSeconds = Double.parseDouble(start);
            double endSeconds = Double.parseDouble(end);
            if (startSeconds >= 0 && startSeconds < endSeconds && endSeconds <= lengthInSeconds) {
                return Optional.of(new double[]{startSeconds, endSeconds});
            }
        } catch (NumberFormatException ignored) {
        }
        return Optional.empty();
    }

    /**
     * Keeps the frames between start and end, writes the tags of the file to them and replaces the
     * file.
     *
     * @return the new length in seconds
     */
    long cutAudio(Mp3File mp3File, double startSeconds, double endSeconds) throws Exception {
        // The whole temporary file is read into memory so frames can be sliced by byte offset.
        byte[] content = Files.readAllBytes(temporaryFileHandler.getTemporaryFile().toPath());
        // Example: 10000 ms over 400 frames gives 0.025 s a frame, so a start of 1.0 and an end of
        // 2.0 map to frames 40 and 80.
        double secondsPerFrame = mp3File.getLengthInMilliseconds() / 1000.0 / mp3File.getFrameCount();
        int startFrame = (int) Math.round(startSeconds / secondsPerFrame);
        int endFrame = (int) Math.round(endSeconds / secondsPerFrame);
        // The start offset is the first audio frame, so the ID3v2 tag before it, and anything
        // after the end offset, are not copied; the tags are set again below.
        int offset = mp3File.getStartOffset();
        int cutStart = offset;
        // Each pass moves offset past frame number frame, using the length its 4-byte header
        // gives. The loop stops after endFrame frames or at the end offset, whichever comes first.
        for (int frame = 0; frame < endFrame && offset < mp3File.getEndOffset(); frame++) {
            offset += new MpegFrame(content[offset], content[offset + 1], content[offset + 2], content[offset + 3]).getLengthInBytes();
            // After passing frame startFrame - 1, offset is where frame startFrame begins. In the
            // example that is after frame 39, so frames 40 to 79 are kept. With startFrame 0 the
            // cut starts at the first frame.
            if (frame + 1 == startFrame) {
                cutStart = offset;
            }
        }
        temporaryFileHandler.writeContentToTemporaryFile(Arrays.copyOfRange(content, cutStart, offset));

        File cutFile = temporaryFileHandler.getTemporaryFile();
        Mp3File cutMp3File = new Mp3File(cutFile);
        cutMp3File.setId3v1Tag(mp3File.getId3v1Tag());
        cutMp3File.setId3v2Tag(mp3File.getId3v2Tag());
        // The tagged copy is saved to a new path with "_tmp" appended rather than over the file
        // being read, and that path then becomes the temporary file.
        File taggedFile = new File(cutFile.getAbsolutePath() + "_tmp");
        cutMp3File.save(taggedFile.getAbsolutePath());
        temporaryFileHandler.setTemporaryFile(taggedFile);
        // The renamed file is read once more to report its length in whole seconds.
        return new Mp3File(temporaryFileHandler.renameFile()).getLengthInSeconds();
    }
}
