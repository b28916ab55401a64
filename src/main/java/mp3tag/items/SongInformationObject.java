package mp3tag.items;

/**
 * Identifies the album chosen in the album window.
 */
public class SongInformationObject {

    private final String songIdentifier;

    /**
     * Stored as given. Nothing here checks or parses the identifier.
     */
    public SongInformationObject(String songIdentifier) {
        this.songIdentifier = songIdentifier;
    }

    public String getSongIdentifier() {
        return songIdentifier;
    }
}
