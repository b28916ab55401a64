/*
 * Posts a lyric to the lyric endpoint as a JSON object with user, lyric, artist and song fields,
 * using the value from getMacAddress as user. Any error from PostHandler is passed on to the
 * caller.
 */
package mp3tag.lyricManager;

import mp3tag.connectionHandler.PostHandler;
import mp3tag.userAnalyzer.AbstractMacAnalyzer;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class PostLyric extends AbstractMacAnalyzer {
    private static final Logger logger = Logger.getLogger(PostLyric.class);

    public static void sendLyricData(String artist, String song, String lyric) throws Exception {
        JSONObject params = new JSONObject();
        params.put("user", AbstractMacAnalyzer.getMacAddress());
        params.put("lyric", lyric);
        params.put("artist", artist);
        params.put("song", song);
        PostHandler postHandler = new PostHandler("https://service.example/api/v1/lyrics");
        logger.info("Save new lyric " + params.toString() + " to url " + "https://service.example/api/v1/lyrics");
        postHandler.sendJSONPost(params);
    }
}
