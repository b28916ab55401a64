/*
 * Wraps one MP3 file for the file table. The constructor reads the file and its ID3v1 and ID3v2
 * tags into a tag wrapper and fills the search fields from them, and the table getters read
 * straight from that wrapper and the file. saveMp3File hands both to FileHandler and then reloads
 * from the saved path. The changed flag is set through setChanged and cleared only by a successful
 * save. A lyric search reads the current search fields and also gets the button, so the handler
 * can mark it.
 */
package mp3tag.items.Mp3TableFile;

import com.mpatric.mp3agic.ID3Wrapper;
import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.scene.control.Button;

import mp3tag.Controller;
import mp3tag.filehandler.FileHandler;
import mp3tag.lyricManager.LyricSearchHandler;
import mp3tag.selectionHandler.LyricSearchResult;

import org.apache.commons.lang3.StringUtils;

/**
 * A row of the file table: an MP3 file with its tags, whether they changed, and the terms and
 * result of its online searches. The getters named by the column ids fill the table.
 */
public class Mp3TableFile implements IMp3TableFile {

    /**
     * Final but mutable: artist and song are edited through the SearchFields setters, and each
     * lyric search reads their values at the moment it starts.
     */
    private final SearchFields searchFields = new SearchFields();
    private Mp3File mp3File;
    private Mp3TagWrapper id3Wrapper;
    private boolean changed;
    private boolean hasPlaceholderAlbumCover;
    private LyricSearchResult lyricSearchResult;

    /**
     * A missing artist becomes "" rather than null. A file with no title, say "Song.mp3", gets as
     * its song the file name passed through FileHandler.replaceLast with ".mp3" and an empty
     * replacement; an empty title counts as missing too.
     */
    public Mp3TableFile(File file) throws InvalidDataException, IOException, UnsupportedTagException {
        readMp3File(file.getAbsolutePath());
        searchFields.setArtist(StringUtils.defaultString(getTrackArtist()));
        searchFields.setSong(StringUtils.defaultIfEmpty(getTitle(), FileHandler.replaceLast(file.getName(), ".mp3", "")));
    }

    private void readMp3File(String path) throws InvalidDataException, IOException, UnsupportedTagException {
        mp3File = new Mp3File(path);
        // The wrapper is rebuilt from the tags just read, so any tag edits not yet saved are lost
        // on a reload.
        id3Wrapper = new Mp3TagWrapper(mp3File.getId3v1Tag(), mp3File.getId3v2Tag());
    }

    /**
     * Writes the tags and renames the file by the save format.
     *
     * @return whether the file was saved
     */
    public boolean saveMp3File(String saveFormat, boolean withVolume) throws Exception {
        // The save may rename the file, so the returned file's name, not the old path, is read
        // back, and mp3File and the wrapper then point at the saved file. If saving or reading
        // throws, changed stays true.
        Mp3File savedFile = new FileHandler().saveMp3File(mp3File, id3Wrapper, saveFormat, withVolume);
        readMp3File(savedFile.getFilename());
        changed = false;
        // Returns true whenever no exception was thrown; failures reach the caller as exceptions.
        return true;
    }

    public void startLyricSearch(Button searchLyricButton) {
        // the mark of the previous file's search is not this file's
        searchLyricButton.setGraphic(null);
        new LyricSearchHandler(searchFields.getArtist(), searchFields.getSong(), this, searchLyricButton).searchForSongLyric();
    }

    public Mp3File getMp3File() {
        return mp3File;
    }

    public File getFile() {
        // A new File is built from the current name on each call, so it follows any rename done by
        // saveMp3File.
        return new File(mp3File.getFilename());
    }

    public Mp3TagWrapper getId3Wrapper() {
        return id3Wrapper;
    }

    public void setID3Wrapper(ID3Wrapper wrapper) {
        setID3Wrapper(wrapper.getId3v1Tag(), wrapper.getId3v2Tag());
    }

    /**
     * Replaces the wrapper without setting changed; callers mark the row themselves through
     * setChanged.
     */
    public void setID3Wrapper(ID3v1 id3v1Tag, ID3v2 id3v2Tag) {
        id3Wrapper = new Mp3TagWrapper(id3v1Tag, id3v2Tag);
    }

    public boolean isChanged() {
        return changed;
    }

    @Override
    public void setChanged() {
        changed = true;
    }

    public boolean isHasPlaceholderAlbumCover() {
        return hasPlaceholderAlbumCover;
    }

    public void setHasPlaceholderAlbumCover(boolean hasPlaceholderAlbumCover) {
        this.hasPlaceholderAlbumCover = hasPlaceholderAlbumCover;
    }

    public LyricSearchResult getLyricSearchResult() {
        return lyricSearchResult;
    }

    public void setLyricSearchResult(LyricSearchResult lyricSearchResult) {
        this.lyricSearchResult = lyricSearchResult;
    }

    public SearchFields getSearchFields() {
        return searchFields;
    }

    public String getFilename() {
        return getFile().getName();
    }

    public String getTitle() {
        return id3Wrapper.getTitle();
    }

    public String getTrackArtist() {
        return id3Wrapper.getArtist();
    }

    public String getAlbum() {
        return id3Wrapper.getAlbum();
    }

    public String getTrack() {
        return id3Wrapper.getTrack();
    }

    public String getYear() {
        return id3Wrapper.getYear();
    }

    public String getGenre() {
        return id3Wrapper.getGenreDescription();
    }

    public String getAlbumArtist() {
        return id3Wrapper.getAlbumArtist();
    }

    /**
     * @return the length in seconds
     */
    public long getLength() {
        // Comes from the library in whole seconds.
        return mp3File.getLengthInSeconds();
    }

    public String getModifiedDate() {
        // Reads the modification time from disk on every call and formats it with the localized
        // "datetime_format" pattern.
        return new SimpleDateFormat(Controller.resourceBundle.getString("datetime_format")).format(new Date(getFile().lastModified()));
    }

    @Override
    public String toString() {
        // The full path as the library stores it, not just the file name.
        return mp3File.getFilename();
    }

    /**
     * The artist and song this file is searched for online.
     */
    public static class SearchFields {

        private String artist;
        private String song;

        public String getArtist() {
            return artist;
        }

        public void setArtist(String artist) {
            this.artist = artist;
        }

        public String getSong() {
            return song;
        }

        public void setSong(String song) {
            this.song = song;
        }
    }
}
