/*
 * Holds the artist and song name a lyric search was run for, together with the lyric results it
 * returned, and lets callers check whether a new artist and song match that same query.
 */
package mp3tag.selectionHandler;

import java.util.List;

import mp3tag.lyricManager.LyricResult;

public class LyricSearchResult {

  private final String artist;
  private final String songName;
  private final List<LyricResult> lyricSearchResult;

  public LyricSearchResult(String artist, String songName, List<LyricResult> lyricSearchResult) {

    this.artist = artist;
    this.songName = songName;
    this.lyricSearchResult = lyricSearchResult;
  }

  public String getArtist() {
    return artist;
  }

  public String getSongName() {
    return songName;
  }

  public List<LyricResult> getLyricSearchResult() {
    return lyricSearchResult;
  }

  public boolean hasSearchResults() {
    // Expects a non-null list; an empty list means the search found nothing.
    return !lyricSearchResult.isEmpty();
  }

  public boolean isArtistAndSongnameEquals(String newArtist, String newSongname) {
    // The match ignores case, so "Abba" and "ABBA" count as the same query.
    return this.artist.equalsIgnoreCase(newArtist) && this.songName.equalsIgnoreCase(newSongname);
  }
}
