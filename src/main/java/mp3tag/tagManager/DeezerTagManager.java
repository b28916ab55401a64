/*
 * Follows the same flow as the other tag managers against this service's search and album
 * endpoints. It sends a userId header, which is empty when no user data is present. Track and
 * album parsing comes from AbstractTagManager.
 */
package mp3tag.tagManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

import mp3tag.items.HeaderParameter;
import mp3tag.items.Mp3TagObject;
import mp3tag.items.SongInformationObject;
import mp3tag.user.UserController;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeezerTagManager extends AbstractTagManager {

  private static final String DEEZER_API_URL_SEARCH = "https://rest.musicmeta.example/api/v1/search/deezer/";
  private static final String DEEZER_API_URL_ALBUMID = "https://rest.musicmeta.example/api/v1/album/deezer/";

  private final Logger logger = Logger.getLogger(DeezerTagManager.class);

  public DeezerTagManager(final String artist, final String song) {
    super(artist, song);
  }

  @Override
  public List<Mp3TagObject> findAllSongsOfAnAlbum(final SongInformationObject songInformationObject)
      throws IOException {
    final JSONArray bigAlbumObj = readJsonArrayFromUrl(DEEZER_API_URL_ALBUMID + songInformationObject.getSongIdentifier(),
        new HeaderParameter("userId",
            UserController.getInstance().getUserData().isPresent()
            ? String.valueOf(UserController.getInstance().getUserData().get().getId())
            : ""));

    return buildSongListFromResponse(bigAlbumObj);
  }

  @Override
  public AlbumListObject createAlbumList(final String nextUrl, int offset) throws IOException {

    // Without a nextUrl, whitespace is replaced by "+" before URLEncoder runs, and the encoder
    // then turns that "+" into "%2B". So "Some Band" becomes "Some%2BBand", which is joined to the
    // song by a literal "+". The request always starts at index 0 and asks for
    // DEFAULT_ALBUM_LOAD_LIMIT albums; offset is only stored in the result.
    String getAlbumUrl = nextUrl;
    if (getAlbumUrl == null) {
      getAlbumUrl = DEEZER_API_URL_SEARCH + URLEncoder.encode(getArtist().replaceAll("\\s", "+"), "UTF-8")
          + "+" +
          URLEncoder.encode(getSong().replaceAll("\\s", "+"), "UTF-8")
          + "?limit=" + DEFAULT_ALBUM_LOAD_LIMIT + "&index=" + 0;
    }
    final JSONObject albumJSONResponse = readJsonFromUrl(getAlbumUrl,
        new HeaderParameter("userId",
            UserController.getInstance().getUserData().isPresent()
            ? String.valueOf(UserController.getInstance().getUserData().get().getId())
            : ""));

    return getAlbumListFromAPI(albumJSONResponse, offset);
  }
}
