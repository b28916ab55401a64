package mp3tag.items;

import com.mpatric.mp3agic.ID3v1Genres;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import mp3tag.Controller;

/**
 * An ID3v1 genre: its id and name.
 */
public class Genre {

    /**
     * Stands for several files with different genres; it is never written into a tag.
     */
    public static final Genre Placeholder = new Genre(-1, null);

    private final int id;
    private final String name;

    public Genre(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * @return the genre of that name, ignoring case, or null when there is none
     */
    public static Genre getGenreByName(String name) {
        int id = ID3v1Genres.matchGenreDescription(name);
        return id < 0 ? null : getGenreByIntId(id);
    }

    /**
     * @return the genre of that id, or null when the id is no genre
     */
    public static Genre getGenreByIntId(int id) {
        return id >= 0 && id < ID3v1Genres.GENRES.length ? new Genre(id, ID3v1Genres.GENRES[id]) : null;
    }

    public static List<Genre> getSortedGenres() {
        List<Genre> genres = new ArrayList<>();
        for (int i = 0; i < ID3v1Genres.GENRES.length; i++) {
            genres.add(new Genre(i, ID3v1Genres.GENRES[i]));
        }
        // Names sort in plain String order, which is case-sensitive, so an upper-case name comes
        // before every lower-case one. The placeholder is never in this list.
        genres.sort(Comparator.comparing(Genre::getName));
        return genres;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        // The placeholder's own name is null, so it shows the shared text for files whose genres
        // differ.
        return this == Placeholder ? Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS : name;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses only the id, so two genres with the same id but different names are equal.
        return o instanceof Genre && ((Genre) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return getName();
    }
}
