/*
 * Lyric managers share this base: subclasses implement findSongs and loadLyric against their own
 * lookup service, and this class supplies the JavaFX dialog that lets the user pick one of the
 * found results. The usual flow is findSongs, then createChooseWindow on its list, then loadLyric
 * on the chosen entry. The bundle passed to the constructor supplies every dialog text, so it must
 * contain the lyric keys used below.
 */
package mp3tag.lyricManager;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.stage.StageStyle;

import mp3tag.AbstractJsonHandler;
import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.utils.FXUtils;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractLyricManager extends AbstractJsonHandler {
    private final ResourceBundle bundle;
    private final Logger logger = Logger.getLogger(AbstractLyricManager.class);

    public AbstractLyricManager(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Delegates to PostLyric.sendLyricData and passes on any exception it throws.
     */
    public static void addLyricsToDatabase(String artist, String song, String lyric) throws Exception {
        PostLyric.sendLyricData(artist, song, lyric);
    }

    public abstract List<LyricResult> findSongs(String artist, String song) throws IOException, NoSuchAlgorithmException;

    /**
     * Returns the result the user picked, LyricResult.emptyLyricResult() when the user asks to
     * enter a new lyric, or null when the dialog is closed or the list is empty. showAndWait
     * blocks until the dialog closes and must run on the JavaFX application thread.
     */
    public LyricResult createChooseWindow(List<LyricResult> lyricResults) {
        if (!lyricResults.isEmpty()) {
            logger.info("Show lyric choose windows");
            Dialog<LyricResult> dialog = new Dialog<>();
            dialog.setTitle(bundle.getString("lyrics.select"));
            dialog.setHeaderText(bundle.getString("lyrics.choose"));
            ImageView imageView = new ImageView(this.getClass().getResource("/images/icon_logo.png").toString());

            // The stylesheet named by the Theme property, defaulting to theme.css, is looked up
            // under fxml/ on the class path, so the dialog matches the current theme.
            dialog.getDialogPane().getStylesheets().add(String.valueOf(AbstractLyricManager.class.getClassLoader().getResource("fxml/" + PropertyFileHandler.getInstance().getProperty("Theme", "theme.css"))));

            imageView.setFitHeight(50);
            imageView.setPreserveRatio(true);
            dialog.setGraphic(imageView);
            dialog.initStyle(StageStyle.UNDECORATED);

            VBox vBox = new VBox();
            ChoiceBox<LyricResult> lyricsChoose = new ChoiceBox<>(FXCollections.observableArrayList(lyricResults));
            lyricsChoose.setPrefWidth(280);
            // The first result is preselected, so pressing OK without touching the choice box
            // returns lyricResults.get(0).
            lyricsChoose.setValue(lyricResults.get(0));

            TextFlow songSnippet = new TextFlow(getText(lyricResults.get(0).getLyric()));
            songSnippet.setTextAlignment(TextAlignment.CENTER);
            songSnippet.setLineSpacing(2);

            // The new selection index is used directly on lyricResults; this works because the
            // choice box holds the same elements in the same order.
            lyricsChoose.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> {
                songSnippet.getChildren().clear();
                songSnippet.getChildren().add(getText(lyricResults.get(newValue.intValue()).getLyric()));
            });
            vBox.getChildren().addAll(lyricsChoose, songSnippet);
            dialog.getDialogPane().setContent(vBox);

            ButtonType ok = new ButtonType(bundle.getString("lyricManager.lyrics.okButton"), ButtonBar.ButtonData.OK_DONE);
            ButtonType newLyric = new ButtonType(bundle.getString("lyricManager.lyrics.newLyric"), ButtonBar.ButtonData.NEXT_FORWARD);

            List<ButtonType> buttonTypes = new ArrayList<>();
            buttonTypes.add(ok);
            buttonTypes.add(newLyric);
            buttonTypes.add(ButtonType.CLOSE);
            dialog.getDialogPane().getButtonTypes().clear();
            dialog.getDialogPane().getButtonTypes().addAll(buttonTypes);
            FXUtils.addNormalStyleToButton(dialog, ButtonType.CLOSE);

            // Buttons are compared by identity, so the OK and new-lyric buttons must be the
            // instances created above.
            dialog.setResultConverter(dialogButton -> {
                if (dialogButton == ok) {
                    return lyricsChoose.getValue();
                }
                if (dialogButton == newLyric) {
                    return LyricResult.emptyLyricResult();
                }
                return null;
            });

            Optional<LyricResult> result = dialog.showAndWait();
            logger.info("User choose lyric " + result);
            return result.orElse(null);
        } else {
            logger.info("No lyric found. Show custom edit windows");
            StaticAlertHandler.createAlert(Alert.AlertType.ERROR, bundle.getString("lyricManager.noLyricFound.header"), bundle.getString("lyricManager.noLyricFound.content"));
        }
        return null;
    }

    public abstract String loadLyric(LyricResult lyricResult) throws IOException;

    @NotNull
    private Text getText(String lyric) {
        Text songText = new Text(lyric + "...");
        songText.setFill(Color.GRAY);
        songText.setFont(Font.font("Helvetica"));
        return songText;
    }

}
