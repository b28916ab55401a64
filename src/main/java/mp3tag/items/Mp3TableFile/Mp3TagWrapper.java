package mp3tag.items.Mp3TableFile;

import com.mpatric.mp3agic.AbstractID3v2Tag;
import com.mpatric.mp3agic.ID3Wrapper;
import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;

/**
 * The ID3 tags of a file, with a way to remove its lyrics.
 */
public class Mp3TagWrapper extends ID3Wrapper {

    /**
     * Either tag may be null, for a file that lacks it.
     */
    public Mp3TagWrapper(ID3v1 id3v1Tag, ID3v2 id3v2Tag) {
        super(id3v1Tag, id3v2Tag);
    }

    public void clearLyrics() {
        // A file without an ID3v2 tag has no lyrics frame, so there is nothing to clear.
        if (getId3v2Tag() != null) {
            getId3v2Tag().clearFrameSet(AbstractID3v2Tag.ID_TEXT_LYRICS);
        }
    }
}
