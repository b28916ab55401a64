/*
 * Carries the tags of one album track found online. Ten values are fixed by the constructor, while
 * bpm and the album cover can be set later.
 */
package mp3tag.items;

import javafx.scene.image.Image;

/**
 * The tags of one track of an album found online.
 */
public class Mp3TagObject {

    private final String song;
    private final String artist;
    private final String album;
    private final String year;
    private final String trackNumber;
    private final Genre genre;
    private final String albumArtist;
    private final String composer;
    private final String discNumber;
    private final String publisher;
    private String comment;
    private String url;
    private String copyright;
    /**
     * Stays -1 until setBpm is called; getBpm returns it unchanged.
     */
    private int bpm = -1;
    /**
     * Stays null until setAlbumCover is called.
     */
    private Image albumCover;

    /**
     * Every parameter except genre is a String in a fixed order, so swapping song and artist, or
     * composer and disc number, still compiles; callers must keep this order.
     */
    public Mp3TagObject(String song, String artist, String album, String year, String trackNumber, Genre genre,
                        String albumArtist, String composer, String discNumber, String publisher) {
        this.song = song;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.trackNumber = trackNumber;
        this.genre = genre;
        this.albumArtist = albumArtist;
        this.composer = composer;
        this.discNumber = discNumber;
        this.publisher = publisher;
    }

    public String getSong() {
        return song;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    public String getTrackNumber() {
        return trackNumber;
    }

    public Genre getGenre() {
        return genre;
    }

    public String getAlbumArtist() {
        return albumArtist;
    }

    public String getComposer() {
        return composer;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getComment() {
        return comment;
    }

    public String getURL() {
        return url;
    }

    public String getCopyright() {
        return copyright;
    }

    public int getBpm() {
        return bpm;
    }

    public void setBpm(int bpm) {
        this.bpm = bpm;
    }

    public Image getAlbumCover() {
        return albumCover;
    }

    public void setAlbumCover(Image albumCover) {
        this.albumCover = albumCover;
    }

    @Override
    public String toString() {
        // Example: track "3", artist "A" and song "B" give "3. A - B"; any null part prints as
        // "null".
        return trackNumber + ". " + artist + " - " + song;
    }
}
