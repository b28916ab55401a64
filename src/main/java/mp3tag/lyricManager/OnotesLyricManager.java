/*
 * Looks up lyrics through a JSON web API. findSongs sends the search terms, the value from
 * getMacAddress and a userId header, and maps each returned object to a LyricResult that keeps its
 * id, table name, short lyric and a locally computed SHA-512 checksum. loadLyric then requests the
 * full lyric with that id, checksum and table name.
 */
package mp3tag.lyricManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import mp3tag.items.HeaderParameter;
import mp3tag.user.UserController;
import mp3tag.userAnalyzer.AbstractMacAnalyzer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class OnotesLyricManager extends AbstractLyricManager {
    private static final String API_URL = "https://service.example/api/v1/lyrics";
    private static final String SEARCH_LYRIC = "?artist=%s&song=%s&user=%s";
    private static final String GET_LYRIC = "/%s?hash=%s&user=%s&src=%s";
    private final Logger logger = Logger.getLogger(OnotesLyricManager.class);

    public OnotesLyricManager(ResourceBundle bundle) {

        super(bundle);
    }

    /**
     * Hex-encodes the SHA-512 digest of the UTF-8 text into 128 lowercase characters. Adding 0x100
     * makes each byte three hex digits, and substring(1) keeps the last two, so leading zeros
     * stay. For example, byte 0x0a gives 266, which is "10a", kept as "0a"; byte -1 gives 511,
     * which is "1ff", kept as "ff".
     */
    private static String SHA512(final String text) throws NoSuchAlgorithmException {
        final MessageDigest md = MessageDigest.getInstance("SHA-512");
        md.update(text.getBytes(StandardCharsets.UTF_8));
        final byte[] byteData = md.digest();

        final StringBuilder hashCodeBuffer = new StringBuilder();

        for (final byte aByteData : byteData)
            hashCodeBuffer.append(Integer.toString((aByteData & 0xff) + 0x100, 16).substring(1));

        return hashCodeBuffer.toString();
    }

    public List<LyricResult> findSongs(String artist, String song) throws IOException, NoSuchAlgorithmException {
        // The search proceeds when at least one of artist and song is non-empty; it returns null
        // only when both are empty.
        if (!StringUtils.isEmpty(artist) || !StringUtils.isEmpty(song)) {

            String url = API_URL + String.format(SEARCH_LYRIC, URLEncoder.encode(artist, "UTF-8"), URLEncoder.encode(song, "UTF-8"), URLEncoder.encode(AbstractMacAnalyzer.getMacAddress(), "UTF-8"));
            logger.info("Read onotes lyrics from " + url);

            List<LyricResult> lyricResults = new ArrayList<>();
            // The userId header carries the logged-in user's id, or an empty string when
            // UserController has no user data.
            final JSONArray allSongs = readJsonArrayFromUrl(url, new HeaderParameter("userId", UserController.getInstance().getUserData().isPresent() ? String.valueOf(UserController.getInstance().getUserData().get().getId()) : ""));

            for (int i = 0; i < allSongs.length(); i++) {
                JSONObject songObject = allSongs.optJSONObject(i);
                // The checksum is derived from the returned artist and song joined by one space,
                // not from the search terms; getString and getInt throw a JSONException when a
                // field is missing.
                lyricResults.add(new LyricResult(songObject.getString("artist"), songObject.getString("song"), songObject.getInt("id"), songObject.getString("tablename"), SHA512(songObject.getString("artist") + " " + songObject.getString("song")), songObject.getString("lyricShort"), this));
            }

            return lyricResults;

        }
        return null;
    }

    public String loadLyric(LyricResult lyricResult) throws IOException {
        // Uses the id, checksum and table source that findSongs stored in the result, so only
        // results from this manager should be passed in.
        String url = API_URL + String.format(GET_LYRIC, lyricResult.getLyricId(), lyricResult.getLyricChecksum(), URLEncoder.encode(AbstractMacAnalyzer.getMacAddress(), "UTF-8"), lyricResult.getTableSource());
        logger.info("Load chosen lyric from " + url);
        JSONObject lyricObject = readJsonFromUrl(url);
        return lyricObject.getString("lyric");
    }
}
