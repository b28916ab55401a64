/*
 * Base for the tag lookup classes. Subclasses fetch JSON from a remote service, and the shared
 * methods here turn that JSON into Album and Mp3TagObject values. The usual flow is
 * createAlbumList for a page of candidate albums, then searchMatchingMp3Objects, which calls the
 * subclass's findAllSongsOfAnAlbum and filters its tracks against the searched song.
 * getAlbumListFromAPI and buildSongListFromResponse parse the responses, build artist strings and
 * attach one loaded cover image to every track.
 */
package mp3tag.tagManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.scene.image.Image;

import mp3tag.AbstractJsonHandler;
import mp3tag.Controller;
import mp3tag.items.Album;
import mp3tag.items.Genre;
import mp3tag.items.Mp3TagObject;
import mp3tag.items.SongInformationObject;
import mp3tag.utils.StringSimilarity;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractTagManager extends AbstractJsonHandler {

  /**
   * Sent as the limit parameter of each search request that a subclass builds itself.
   */
  public static final int DEFAULT_ALBUM_LOAD_LIMIT = 3;
  /**
   * Threshold used by searchMatchingMp3Objects; a similarity score counts only when it is strictly
   * above 0.5.
   */
  public static final double DEFAULT_SIMILARITY_LEVEL = 0.5;
  private final Logger logger = Logger.getLogger(getClass());
  private final String song;
  private final ResourceBundle bundle;
  private final String artist;

  /**
   * Slashes in artist and song become spaces, e.g. "AC/DC" becomes "AC DC"; null stays null. The
   * resource bundle is read from Controller once, at construction.
   */
  AbstractTagManager(final String artist, final String song) {
    this.artist = removeSlashFromString(artist);
    this.song = removeSlashFromString(song);
    this.bundle = Controller.resourceBundle;
  }

  /**
   * Finds all songs of the album and keeps those matching or similar to the searched song.
   *
   * @return the similar songs, or the whole album if none of them is similar
   */
  public List<Mp3TagObject> searchMatchingMp3Objects(final SongInformationObject songInformationObject)
      throws IOException {
    final List<Mp3TagObject> similarSongsOfAnAlbum = new ArrayList<>();
    final List<Mp3TagObject> allSongsOfTheAlbum = findAllSongsOfAnAlbum(songInformationObject);
    // The exact test trims both titles and ignores case, so "Song " matches "song". Otherwise the
    // StringSimilarity score must exceed DEFAULT_SIMILARITY_LEVEL. If no track qualifies, the
    // whole album is returned instead of an empty list.
    for (final Mp3TagObject mp3TagObject : allSongsOfTheAlbum) {
      if (mp3TagObject.getSong().trim().equalsIgnoreCase(getSong().trim().toLowerCase())
          || StringSimilarity.similarity(mp3TagObject.getSong(), getSong()) > DEFAULT_SIMILARITY_LEVEL) {
        similarSongsOfAnAlbum.add(mp3TagObject);
      }
    }
    return similarSongsOfAnAlbum.isEmpty() ? allSongsOfTheAlbum : similarSongsOfAnAlbum;
  }

  public abstract List<Mp3TagObject> findAllSongsOfAnAlbum(final SongInformationObject songInformationObject)
      throws IOException;

  public AlbumListObject createAlbumList() throws IOException {
    // First page: with no next URL and offset 0, the subclass builds its own search URL.
    return createAlbumList(null, 0);
  }

  /**
   * @param nextUrl is default null on first load except user asked for next
   * @param offset represents the list index from where you can start
   * @return list of albums which artist and song has been found
   */
  public abstract AlbumListObject createAlbumList(final String nextUrl, final int offset) throws IOException;

  public String getSong() {
    return song;
  }

  public ResourceBundle getBundle() {
    return bundle;
  }

  public String getArtist() {
    return artist;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{" +
        "song='" + song + '\'' +
        ", artist='" + artist + '\'' +
        '}';
  }

  /**
   * Expects an "albums" array whose entries have artist, album, tracks, cover and id, plus a
   * "total" count; a missing key makes org.json throw JSONException. The id goes through
   * String.valueOf, so numeric and string ids both work. A missing "next" gives a null next URL.
   */
  AlbumListObject getAlbumListFromAPI(final JSONObject albumJSONResponse, final int offset) {
    final ArrayList<Album> albs = new ArrayList<>();
    final JSONArray albumJSONArray = albumJSONResponse.getJSONArray("albums");
    for (int j = 0; j < albumJSONArray.length(); j++) {
      final JSONObject albumObj = albumJSONArray.getJSONObject(j);
      final Album alb = new Album(albumObj.getString("artist"), albumObj.getString("album"), albumObj.getInt("tracks"),
          albumObj.getString("cover"), String.valueOf(albumObj.get("id")));
      albs.add(alb);
    }
    return new AlbumListObject(albs, albumJSONResponse.getInt("total"), offset,
        albumJSONResponse.has("next") ? albumJSONResponse.getString("next") : null);
  }

  /**
   * Builds the tag objects from the track array and sets the album cover on each of them.
   */
  @NotNull
  List<Mp3TagObject> buildSongListFromResponse(final JSONArray bigAlbumObj) {
    final List<Mp3TagObject> allSongsOfTheAlbum = new ArrayList<>();
    String albumCoverUrl = null;
    for (int i = 0; i < bigAlbumObj.length(); i++) {
      final JSONObject trackObject = bigAlbumObj.getJSONObject(i);
      // A JSON null genre is looked up as an empty name; trackNumber and discNumber are read as
      // ints and stored as strings.
      final Mp3TagObject mp3TagObject = new Mp3TagObject(trackObject.getString("song"),
          buildArtistString(trackObject), trackObject.getString("album"), trackObject.getString("year"),
          String.valueOf(trackObject.getInt("trackNumber")),
          Genre.getGenreByName(trackObject.get("genre") == JSONObject.NULL ? "" : trackObject.getString("genre")),
          trackObject.getString("albumArtist"), trackObject.getString("composer"),
          String.valueOf(trackObject.getInt("discNumber")), trackObject.getString("publisher"));
      // A "bpm" of -1 means no value, so the object's own bpm is left untouched.
      if (trackObject.getInt("bpm") != -1) {
        mp3TagObject.setBpm(trackObject.getInt("bpm"));
      }
      allSongsOfTheAlbum.add(mp3TagObject);
      // Each track overwrites the URL, so the last track's cover is the one used for all tracks.
      // It stays null only when the array is empty, and then no image is loaded.
      albumCoverUrl = trackObject.getString("albumCover");
    }
    if (albumCoverUrl != null) {
      addAlbumImageToTracks(allSongsOfTheAlbum, albumCoverUrl);
    }
    return allSongsOfTheAlbum;
  }

  private String removeSlashFromString(final String string) {
    if (string == null) {
      return null;
    }
    return string.replaceAll("/", " ");
  }

  private void addAlbumImageToTracks(final List<Mp3TagObject> mp3TagObjects, final String url) {
    logger.debug("Add album image to track " + url);
    // The literal text "null" is treated as no cover.
    if (url.equals("null")) {
      return;
    }
    // The image is loaded once, and the same Image instance is set on every track.
    final Image albumImage = downloadImage(url);
    for (final Mp3TagObject mp3Object : mp3TagObjects) {
      mp3Object.setAlbumCover(albumImage);
    }
  }

  /**
   * Builds "Main feat. X, Y". A JSON null additionalArtist gives the main name alone. Otherwise
   * contributors with the main artist's id are skipped, and names joined by " & " are split. A
   * name is dropped if it is already listed or is a substring of the main name. Example: main "A &
   * B" (id 1) with contributors {1}, {2, "B & C"} and {3, "D"}. "B" lies inside "A & B" and is
   * dropped, while "C" and "D" are added, giving "A & B feat. C, D".
   */
  @NotNull
  private String buildArtistString(final JSONObject trackObject) {
    final JSONObject artist = trackObject.getJSONObject("artist");
    if (trackObject.get("additionalArtist").equals(JSONObject.NULL)) {
      return artist.getString("name");
    }
    final JSONArray additionalArtists = trackObject.getJSONArray("additionalArtist");
    final List<String> featArtist = new ArrayList<>();
    for (int j = 0; j < additionalArtists.length(); j++) {
      final JSONObject additionalArtist = additionalArtists.getJSONObject(j);
      // The main artist's own entry among the contributors is passed over.
      if (!additionalArtist.getString("id").equals(artist.getString("id"))) {
        final String contributorName = additionalArtist.getString("name");
        if (contributorName.contains(" & ")) {
          final String[] splittedContributor = contributorName.split(" & ");
          for (final String s : splittedContributor) {
            if (!featArtist.contains(s) && !artist.getString("name").contains(s)) {
              featArtist.add(s);
            }
          }
        } else if (!featArtist.contains(contributorName) && !artist.getString("name").contains(contributorName)) {
          featArtist.add(contributorName);
        }
      }
    }
    return artist.getString("name") + (featArtist.isEmpty() ? ""
        : " feat. " + String.join(", ", featArtist));
  }

  private Image downloadImage(final String urlStr) {
    return new Image(urlStr);
  }
}
