/*
 * Queries this service's search and album endpoints and hands the JSON to AbstractTagManager for
 * parsing. Each request sends the user's id as a userId header, or an empty string when there is
 * no user data. Search requests also carry a market parameter taken from the default locale.
 */
package mp3tag.tagManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import mp3tag.items.HeaderParameter;
import mp3tag.items.Mp3TagObject;
import mp3tag.items.SongInformationObject;
import mp3tag.user.UserController;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class SpotifyTagManager extends AbstractTagManager {

  private static final String SPOTIFY_API_URL_ALBUM = "https://rest.musicmeta.example/api/v1/album/spotify/";
  private static final String SPOTIFY_API_URL_SEARCH = "https://rest.musicmeta.example/api/v1/search/spotify/";
  /**
   * Takes the country from the default locale, e.g. "de_DE" gives "DE"; a locale without a
   * country, such as "en", gives none.
   */
  private static final String SPOTIFY_API_URL_SEARCH_PARAMETERS =
      "?market=" + Locale.getDefault().getCountry();
  private final Logger logger = Logger.getLogger(SpotifyTagManager.class);


  public SpotifyTagManager(final String artist, final String song) {
    super(artist, song);
  }

  @Override
  public List<Mp3TagObject> findAllSongsOfAnAlbum(final SongInformationObject songInformationObject) throws IOException {
    // The song identifier is appended to the album URL without encoding, and the response is
    // parsed as an array of track objects.
    final JSONArray bigAlbumObj = readJsonArrayFromUrl(
        SPOTIFY_API_URL_ALBUM + songInformationObject.getSongIdentifier(),
        new HeaderParameter("userId",
            UserController.getInstance().getUserData().isPresent()
            ? String.valueOf(UserController.getInstance().getUserData().get().getId())
            : ""));
    return buildSongListFromResponse(bigAlbumObj);
  }

  @Override
  public AlbumListObject createAlbumList(final String nextUrl, int offset) throws IOException {

    // Without a nextUrl, whitespace becomes "+" and is then encoded to "%2B", and artist and song
    // are joined by "+". The market string supplies the "?", so limit and index follow with "&",
    // e.g. "?market=DE&limit=3&index=0". The market is a static value fixed when the class loads,
    // so later changes to the default locale do not reach it. Offset only goes into the result.
    String albumSearchUrl = nextUrl;
    if (albumSearchUrl == null) {
      albumSearchUrl = SPOTIFY_API_URL_SEARCH + URLEncoder.encode(getArtist().replaceAll("\\s", "+"), "UTF-8")
          + "+" +
          URLEncoder.encode(getSong().replaceAll("\\s", "+"), "UTF-8") + SPOTIFY_API_URL_SEARCH_PARAMETERS
          + "&limit=" + DEFAULT_ALBUM_LOAD_LIMIT + "&index=" + 0;
    }

    final JSONObject obj = readJsonFromUrl(albumSearchUrl,
        new HeaderParameter("userId",
            UserController.getInstance().getUserData().isPresent()
            ? String.valueOf(UserController.getInstance().getUserData().get().getId())
            : ""));
    return getAlbumListFromAPI(obj, offset);
  }

}
