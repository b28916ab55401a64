package mp3tag.lyricManager;

/**
 * One lyric found online: where it is stored, the checksum to load it with and a short preview.
 */
public class LyricResult {

    private final String artist;
    private final String song;
    /**
     * The id, the table source and the checksum together are what loads the full lyric. The id is
     * -1 only in the empty result.
     */
    private final int lyricId;
    private final String tableSource;
    private final String lyricChecksum;
    private final String lyric;
    private final AbstractLyricManager lyricManager;

    public LyricResult(String artist, String song, int lyricId, String tableSource, String lyricChecksum, String lyric,
                       AbstractLyricManager lyricManager) {
        this.artist = artist;
        this.song = song;
        this.lyricId = lyricId;
        this.tableSource = tableSource;
        this.lyricChecksum = lyricChecksum;
        this.lyric = lyric;
        this.lyricManager = lyricManager;
    }

    /**
     * The result that asks for a new lyric typed by the user.
     */
    public static LyricResult emptyLyricResult() {
        // Every field is null and the id is -1. Its toString gives "null - null", and it has no
        // lyric manager to load with.
        return new LyricResult(null, null, -1, null, null, null, null);
    }

    public int getLyricId() {
        return lyricId;
    }

    public String getTableSource() {
        return tableSource;
    }

    public String getLyricChecksum() {
        return lyricChecksum;
    }

    /**
     * @return the short preview of the lyric
     */
    public String getLyric() {
        return lyric;
    }

    public AbstractLyricManager getLyricManager() {
        // Null for the empty result.
        return lyricManager;
    }

    @Override
    public String toString() {
        return artist + " - " + song;
    }
}
