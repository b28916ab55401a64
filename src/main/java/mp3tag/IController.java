package mp3tag;

import javafx.fxml.Initializable;

/**
 * The controller of the main view.
 */
public interface IController extends Initializable {

    /**
     * The offered save formats (Velocity templates); index 2 is the default.
     */
    String[] SAVE_FORMATES = {
            "$artist - $title",
            "$tracknr $artist - $title",
            "$tracknr0 $artist - $title",
            "$artist - $album - $tracknr0 - $title",
            "$albumArtist - $album - $tracknr0 $title"
    };

    /**
     * The ids of the table's columns; each names a getter of Mp3TableFile.
     */
    String[] TABLE_COLUMNS_ALL = {"filename", "track", "trackArtist", "title", "album", "year", "genre", "albumArtist", "modifiedDate"};
}
