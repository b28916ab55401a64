/*
 * Holds the two text fields of the online search. Callers get the fields themselves or their
 * current text, and can clear both at once.
 */
package mp3tag.items;

import javafx.scene.control.TextField;

/**
 * The artist and song fields of the online search.
 */
public class FXSearchFields {

    /**
     * The live fields are kept, so the text getters read what is typed at call time, not a copy
     * taken at construction.
     */
    private final TextField artist;
    private final TextField song;

    public FXSearchFields(TextField artist, TextField song) {
        this.artist = artist;
        this.song = song;
    }

    public TextField getArtist() {
        return artist;
    }

    public TextField getSong() {
        return song;
    }

    public String getArtistText() {
        return artist.getText();
    }

    public String getSongText() {
        return song.getText();
    }

    public void setAllFieldsToNull() {
        artist.setText(null);
        song.setText(null);
    }
}
