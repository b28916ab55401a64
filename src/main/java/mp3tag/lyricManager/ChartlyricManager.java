/*
 * Looks up lyrics through an XML web API whose replies readXMLFromUrl turns into JSON. It is
 * marked deprecated. findSongs searches by artist and song, and loadLyric fetches one lyric by its
 * id and checksum.
 */
package mp3tag.lyricManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

@Deprecated
public class ChartlyricManager extends AbstractLyricManager {
    private static final String API_URL = "http://api.chartlyrics.com/apiv1.asmx";
    private static final String SEARCH_LYRIC = "/SearchLyric?artist=%s&song=%s";
    private static final String GET_LYRIC = "/GetLyric?lyricId=%s&lyricCheckSum=%s";
    private final Logger logger = Logger.getLogger(ChartlyricManager.class);

    public ChartlyricManager(ResourceBundle bundle) {
        super(bundle);
    }

    /**
     * Returns null when either argument is empty or when the reply has no array of search results.
     */
    public List<LyricResult> findSongs(String artist, String song) throws IOException {
        if(!StringUtils.isEmpty(artist) && !StringUtils.isEmpty(song)) {
            // Shortens the artist to 70 characters and the song to 120 before encoding; for
            // example, an 85-character artist name is sent as its first 70 characters.
            String artistShort = artist.substring(0, artist.length() > 70 ? 70 : artist.length());
            String songShort = song.substring(0, song.length() > 120 ? 120 : song.length());

            String url = API_URL + String.format(SEARCH_LYRIC, URLEncoder.encode(artistShort, "UTF-8"), URLEncoder.encode(songShort, "UTF-8"));
            logger.info("Find lyric with url:" + url);

            List<LyricResult> lyricResults = new ArrayList<>();
            final JSONObject allSongs = readXMLFromUrl(url);
            JSONObject searchResult = allSongs.getJSONObject("ArrayOfSearchLyricResult");
            // A SearchLyricResult value that is a single object, not an array, takes the no-result
            // branch.
            Object obj = searchResult.get("SearchLyricResult");
            if (obj instanceof JSONArray) {
                searchResult.getJSONArray("SearchLyricResult");
            } else {
                logger.info("Cannot find any song in chartlyric");
                return null;
            }
            return lyricResults;
        }
        return null;
    }

    public String loadLyric(LyricResult lyricResult) throws IOException {
        String url = API_URL + String.format(GET_LYRIC, lyricResult.getLyricId(), lyricResult.getLyricChecksum());
        logger.info("Load lyric from chartlyric:" + url);
        JSONObject lyricObject = readXMLFromUrl(url);
        // Throws a JSONException if GetLyricResult or its Lyric field is missing from the reply.
        return lyricObject.getJSONObject("GetLyricResult").getString("Lyric");
    }

}
