package mp3tag;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

import mp3tag.items.TemporaryFileHandler;

/**
 * Drives one MediaPlayer from the given buttons, slider and label; the player is rebuilt from a
 * temporary copy of the chosen file on each fresh play.
 */
public class MediaController {
	// constants
	private static final int MINUTE_IN_SECONDS = 60;
	private static final String TIME_FORMATING_WITH_HOURS = "%d:%02d:%02d";
	private static final String TIME_FORMATING_MINUTES = "%02d:%02d";
	// control elements
	private final Button playButton;
	private final Button pauseButton;
	private final Button stopButton;
	private final Button forwardButton;
	private final Button backwardButton;
	private final Slider positionSlider;
	private final Label playTime;
	// the media player
	private MediaPlayer mediaPlayer;
	private File currentFile;
	private File originalFile;
	private Duration duration;

	public MediaController(Button playButton, Button pauseButton, Button stopButton, Button forwardButton, Button backwardButton, Slider positionSlider, Label playTime) {
		this.playButton = playButton;
		this.pauseButton = pauseButton;
		this.stopButton = stopButton;
		this.forwardButton = forwardButton;
		this.backwardButton = backwardButton;
		this.positionSlider = positionSlider;
		this.playTime = playTime;
		// initialize the media player controls
		initMediaControls();
	}

	/**
	 * Splits seconds into h:mm:ss or mm:ss. 3725.9 s gives 1 hour, 2 minutes, 5 seconds, shown as
	 * "1:02:05". With a zero or unknown duration only the elapsed part is printed.
	 */
	private static String formatTime(Duration elapsed, Duration duration) {
		int intElapsed = (int) Math.floor(elapsed.toSeconds());
		int elapsedHours = intElapsed / (MINUTE_IN_SECONDS * MINUTE_IN_SECONDS);
		if (elapsedHours > 0) {
			intElapsed -= elapsedHours * MINUTE_IN_SECONDS * MINUTE_IN_SECONDS;
		}
		int elapsedMinutes = intElapsed / MINUTE_IN_SECONDS;
		// The hour part was already removed from intElapsed above.
		int elapsedSeconds = intElapsed - elapsedMinutes * MINUTE_IN_SECONDS;
		if (duration.greaterThan(Duration.ZERO)) {
			int intDuration = (int) Math.floor(duration.toSeconds());
			int durationHours = intDuration / (MINUTE_IN_SECONDS * MINUTE_IN_SECONDS);
			if (durationHours > 0) {
				intDuration -= durationHours * MINUTE_IN_SECONDS * MINUTE_IN_SECONDS;
			}
			int durationMinutes = intDuration / MINUTE_IN_SECONDS;
			int durationSeconds = intDuration - durationMinutes * MINUTE_IN_SECONDS;
			// The hour format is picked from the total duration, so elapsed time below one hour
			// still prints as "0:mm:ss" next to a long track.
			if (durationHours > 0) {
				return String.format(TIME_FORMATING_WITH_HOURS + "/" + TIME_FORMATING_WITH_HOURS, elapsedHours, elapsedMinutes, elapsedSeconds, durationHours, durationMinutes, durationSeconds);
			} else {
				return String.format(TIME_FORMATING_MINUTES + "/" + TIME_FORMATING_MINUTES, elapsedMinutes, elapsedSeconds, durationMinutes, durationSeconds);
			}
		} else {
			if (elapsedHours > 0) {
				return String.format(TIME_FORMATING_WITH_HOURS, elapsedHours, elapsedMinutes, elapsedSeconds);
			} else {
				return String.format(TIME_FORMATING_MINUTES, elapsedMinutes, elapsedSeconds);
			}
		}
	}

	/**
	 * A null file only disables play; the previous originalFile stays in place.
	 */
	public void setCurrentFile(File currentFile) {
		if (currentFile == null) {
			playButton.setDisable(true);
		}
		else {
			originalFile = currentFile;
			playButton.setDisable(false);
		}
	}

	public String getOriginalFilePath() {
		if (originalFile != null) {
			return originalFile.getPath();
		}
		return null;
	}

	public void stopPlaying() {
		if (mediaPlayer != null) {
			// stop
			mediaPlayer.stop();
			// release the media player
			mediaPlayer.dispose();
			mediaPlayer = null;
			// reset the controls
			playButton.setVisible(true);
			pauseButton.setVisible(false);
			backwardButton.setDisable(true);
			forwardButton.setDisable(true);
			stopButton.setDisable(true);
			positionSlider.setValue(0);
			playTime.setText("");
		}
	}

	/**
	 * A paused player is resumed in place; any other state builds a new player from a fresh
	 * temporary copy of originalFile.
	 */
	public void playMusic() {
		// if the media player is set but the status is paused only resume playing
		if (mediaPlayer != null && mediaPlayer.getStatus() == MediaPlayer.Status.PAUSED) {
			mediaPlayer.play();
			pauseButton.setVisible(true);
			playButton.setVisible(false);
		} else {
			TemporaryFileHandler temporaryFileHandler;
			try {
				temporaryFileHandler = new TemporaryFileHandler(originalFile);
			} catch (IOException e) {
				// Wraps the checked exception so this method can be called from the click handler
				// lambda.
				throw new UncheckedIOException("Temporary FileHandler Exception", e);
			}
			currentFile = temporaryFileHandler.getTemporaryFile();
			if (currentFile != null) {
				// the duration of the new media is set when it is ready
				duration = null;
				// create the media player
				initMediaPlayer(currentFile);
				// stop first
				mediaPlayer.stop();
				// start the media player
				mediaPlayer.play();
				// update value and play time when playing
				mediaPlayer.currentTimeProperty().addListener((observable, oldValue, newValue) -> updateValues());
				// when the media is ready set the duration
				mediaPlayer.setOnReady(() -> {
					// setting the duration
					duration = mediaPlayer.getMedia().getDuration();
					// display
					updateValues();
				});
				// hide the play button
				playButton.setVisible(false);
				// show the pause button
				pauseButton.setVisible(true);
				// enable the buttons
				backwardButton.setDisable(false);
				forwardButton.setDisable(false);
				stopButton.setDisable(false);
			}
		}
		// Runs on both paths; if no temporary file was produced and no player existed before,
		// mediaPlayer is null here and this throws.
		mediaPlayer.setOnEndOfMedia(this::stopPlaying);
	}

	public void setDisable() {
		playButton.setDisable(true);
	}

	// individual initializations
	// ---------------------------

	private void initMediaPlayer(File currentFile) {
		// create media
		Media media = new Media(currentFile.toURI().toASCIIString());
		// create the media player
		mediaPlayer = new MediaPlayer(media);
	}

	/**
	 * Registers the handlers once; they read the mediaPlayer field when clicked, so they follow
	 * whichever player is current.
	 */
	private void initMediaControls() {
		// event handler for the play button
		playButton.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> playMusic());
		// event handler for the stop button
		stopButton.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> stopPlaying());
		// event handler for the pause button
		pauseButton.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
			// pause the player, if not null and the player is playing
			if (mediaPlayer != null && mediaPlayer.getStatus() == MediaPlayer.Status.PLAYING) {
				mediaPlayer.pause();
				pauseButton.setVisible(false);
				playButton.setVisible(true);
			}
		});
		// event handler for the backward button
		backwardButton.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> mediaPlayer.seek(mediaPlayer.getCurrentTime().subtract(Duration.seconds(10))));
		// event handler for the forward button
		forwardButton.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> mediaPlayer.seek(mediaPlayer.getCurrentTime().add(Duration.seconds(10.0))));
		// event handler for the slider
		positionSlider.valueProperty().addListener((InvalidationListener) observable -> {
			// the slider is being dragged, so seek to the selected position
			if (positionSlider.isValueChanging()) {
				// multiply duration by percentage calculated by slider position
				if (mediaPlayer != null && duration != null) {
					// The slider runs from 0 to 100, so a value of 25 on a 200 s track seeks to 50
					// s.
					mediaPlayer.seek(duration.multiply(positionSlider.getValue() / 100.0));
				}
				updateValues();
			}
		});
		// Maps the click position to a fraction of the track: a click at x = 150 on a 300 px wide
		// slider seeks to the middle. Like the drag handler, it waits for a player and its duration.
		positionSlider.setOnMouseClicked(event -> {
			if (event.getButton() == MouseButton.PRIMARY && mediaPlayer != null && duration != null) {
				double mouseX = event.getX();
				double sliderWidth = positionSlider.getWidth();
				double percent = mouseX / sliderWidth;
				mediaPlayer.seek(duration.multiply(percent));
				updateValues();
			}
		});
	}

	/**
	 * Does nothing until the ready handler has set duration; the UI work is posted to the FX
	 * thread because the time listener can fire from elsewhere.
	 */
	private void updateValues() {
		if (mediaPlayer != null && playTime != null && positionSlider != null && duration != null) {
			Platform.runLater(() -> {
				Duration currentTime = mediaPlayer.getCurrentTime();
				playTime.setText(formatTime(currentTime, duration));
				positionSlider.setDisable(duration.isUnknown());
				// The slider is not moved while the user drags it, so playback updates do not
				// fight the drag.
				if (!positionSlider.isDisabled() && duration.greaterThan(Duration.ZERO) && !positionSlider.isValueChanging()) {
					positionSlider.setValue(currentTime.divide(duration.toMillis()).toMillis() * 100.0);
				}
			});
		}
	}
}
