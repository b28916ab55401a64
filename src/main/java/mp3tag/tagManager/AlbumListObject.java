/*
 * Holds one page of album search results: the albums, the total the service reported, this page's
 * offset and an optional next URL. A tag manager passes the next URL and an offset back into
 * createAlbumList to fetch the following page; the three-argument constructor leaves the next URL
 * null.
 */
package mp3tag.tagManager;

import java.util.List;

import mp3tag.items.Album;

public class AlbumListObject {
  private final List<Album> albumList;
  private final int totalResults;
  private final int currentOffset;
  private String nextUrl;

  /**
   * Only use this, if no next url should be displayed in UI
   */
  public AlbumListObject(final List<Album> albumList, final int totalResults, final int offset) {
    this.albumList = albumList;
    this.totalResults = totalResults;
    this.currentOffset = offset;
  }

  public AlbumListObject(final List<Album> albumList, final int totalResults, final int offset,
      final String nextUrl) {
    this.albumList = albumList;
    this.totalResults = totalResults;
    this.currentOffset = offset;
    this.nextUrl = nextUrl;
  }

  public List<Album> getAlbumList() {
    return albumList;
  }

  public int getTotalResults() {
    return totalResults;
  }

  public String getNextUrl() {
    return nextUrl;
  }

  public void setNextUrl(String nextUrl) {
    this.nextUrl = nextUrl;
  }
}
