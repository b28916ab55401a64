/*
 * Looks up albums and tracks through one remote service's search and album endpoints and leaves
 * all parsing to AbstractTagManager. Both requests carry a userId header holding the logged-in
 * user's id, or an empty string when no user data is present.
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

public class AppleTagManager extends AbstractTagManager {

  private static final String APPLE_API_URL_ALBUM = "https://rest.musicmeta.example/api/v1/album/itunes/";
  private static final String APPLE_API_URL_SEARCH = "https://rest.musicmeta.example/api/v1/search/itunes/";
  private final Logger logger = Logger.getLogger(AppleTagManager.class);

  public AppleTagManager(final String artist, final String song) {
    super(artist, song);
  }

  @Override
  public List<Mp3TagObject> findAllSongsOfAnAlbum(final SongInformationObject songInformationObject)
      throws IOException {
    // The song identifier is appended to the album URL without encoding; the response must be a
    // JSON array of track objects.
    final JSONArray bigAlbumObj = readJsonArrayFromUrl(APPLE_API_URL_ALBUM + songInformationObject.getSongIdentifier(),
        new HeaderParameter("userId",
            UserController.getInstance().getUserData().isPresent()
            ? String.valueOf(UserController.getInstance().getUserData().get().getId())
            : ""));
    return buildSongListFromResponse(bigAlbumObj);
  }


  @Override
  public AlbumListObject createAlbumList(final String nextUrl, final int offset) throws IOException {

    // A given nextUrl is used exactly as it is. Otherwise artist and song are encoded separately,
    // so each space becomes "+", and the two are joined by "+". For example, "Some Band" and "My
    // Song" end in "Some+Band+My+Song?limit=3&index=0". The index is always 0 here; offset only
    // goes into the returned AlbumListObject.
    String albumSearchUrl = nextUrl;
    if (albumSearchUrl == null) {
      albumSearchUrl = APPLE_API_URL_SEARCH + URLEncoder.encode(getArtist(), "UTF-8") + "+"
          + URLEncoder.encode(getSong(), "UTF-8") + "?limit=" + DEFAULT_ALBUM_LOAD_LIMIT + "&index=" + 0;
    }
    final JSONObject obj = readJsonFromUrl(albumSearchUrl,
        new HeaderParameter("userId",
            UserController.getInstance().getUserData().isPresent()
            ? String.valueOf(UserController.getInstance().getUserData().get().getId())
            : ""));
    return getAlbumListFromAPI(obj, offset);
  }
}
