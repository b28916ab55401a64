/*
 * Runs a lyric search in the background for one table file and stores the outcome on that file.
 * The constructor builds a reusable Service whose tasks call OnotesLyricManager.findSongs.
 * searchForSongLyric starts or restarts the search and sets handlers that write a
 * LyricSearchResult to the file. When results exist, addSongtextFoundToButton puts an animated
 * check icon on the search button.
 */
package mp3tag.lyricManager;

import de.jensd.fx.glyphs.GlyphsDude;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.animation.ScaleTransition;
import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.control.Button;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.util.Duration;

import mp3tag.Controller;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.selectionHandler.LyricSearchResult;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class LyricSearchHandler {
    private final Service<List<LyricResult>> searchLyric;
    private final String artistSearchFieldText, songSearchFieldText;
    private final Mp3TableFile selectedMp3File;
    private final Button searchLyricButton;
    private final Logger logger = Logger.getLogger(LyricSearchHandler.class);
    /**
     * Read from the static Controller field when each handler is created, so that field must be
     * set before construction.
     */
    private final ResourceBundle bundle = Controller.resourceBundle;
    private final AbstractLyricManager onotesLyricManager = new OnotesLyricManager(bundle);

    public LyricSearchHandler(String artistSearchFieldText, String songSearchFieldText, Mp3TableFile selectedMp3File, Button searchLyricButton) {
        this.artistSearchFieldText = artistSearchFieldText;
        this.songSearchFieldText = songSearchFieldText;
        this.selectedMp3File = selectedMp3File;
        this.searchLyricButton = searchLyricButton;

        // createTask builds a new Task for each run, because a Task can execute only once; the
        // Service can therefore be restarted repeatedly.
        searchLyric = new Service<List<LyricResult>>() {
            @Override
            protected Task<List<LyricResult>> createTask() {
                return new Task<List<LyricResult>>() {
                    @Override
                    protected List<LyricResult> call() throws Exception {
                        //if both fields are not empty
                        if (StringUtils.isNotEmpty(artistSearchFieldText) && StringUtils.isNotEmpty(songSearchFieldText)) {
                            return onotesLyricManager.findSongs(artistSearchFieldText, songSearchFieldText);
                        }
                        // If either field is empty, no request is made and the empty list leads to
                        // a result without hits.
                        return new ArrayList<>();
                    }
                };
            }
        };
    }

    /**
     * The success and failure handlers are reassigned on every call and replace earlier ones.
     * Service events are delivered on the JavaFX application thread, so the handlers can touch the
     * table file and the button.
     */
    public void searchForSongLyric() {
        logger.info("Start song search for " + artistSearchFieldText + " - " + songSearchFieldText);
        if (searchLyric.isRunning()) {
            searchLyric.cancel();
        }
        searchLyric.restart();
        searchLyric.setOnSucceeded(w -> {
            selectedMp3File.setLyricSearchResult(
                    new LyricSearchResult(artistSearchFieldText, songSearchFieldText, searchLyric.getValue())
            );
            if (selectedMp3File.getLyricSearchResult().hasSearchResults()) {
                addSongtextFoundToButton();
            }
            logger.info("Song Search for " + artistSearchFieldText + " - " + songSearchFieldText + " finished with " + selectedMp3File.getLyricSearchResult().getLyricSearchResult());
        });
        searchLyric.setOnFailed(w -> {
            logger.error("Search for lyric has create an exception", searchLyric.getException());
            selectedMp3File.setLyricSearchResult(
                    new LyricSearchResult("", "", new ArrayList<>())
            );
        });
    }

    public void addSongtextFoundToButton() {
        //Add a check sign for all entries which has songtext
        Text graphic = GlyphsDude.createIcon(FontAwesomeIcon.CHECK_CIRCLE, "1.5em");
        graphic.setFill(Color.GREEN);
        graphic.setStyle(graphic.getStyle() + "-fx-fill: green;");
        // Each cycle lasts 500 ms and auto-reverse is on, so four cycles scale the icon from 1 to
        // 1.5 and back twice, about 2 seconds in all.
        ScaleTransition st = new ScaleTransition(Duration.millis(500), graphic);
        st.setFromX(1);
        st.setFromY(1);
        st.setToX(1.5f);
        st.setToY(1.5f);
        st.setCycleCount(4);
        st.setAutoReverse(true);
        st.play();
        // Only the button update is deferred to the JavaFX application thread; the animation has
        // already started on the detached icon.
        Platform.runLater(() -> searchLyricButton.setGraphic(graphic));
    }
}
