/*
 * Models one track row of an album list. Track number, name and album name are JavaFX properties
 * so views can bind to them, while the image location and album id stay fixed. Cover images are
 * loaded lazily and cached in a static map shared by every instance, keyed by the image string.
 */
package mp3tag.items;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class Album {

    /**
     * Shared by all instances, so albums with the same image string load it only once.
     */
    private static final ConcurrentMap<String, Image> map = new ConcurrentHashMap<>();
    /**
     * Holds the track number, as the constructor and getTrackNr show.
     */
    private final IntegerProperty id = new SimpleIntegerProperty();
    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty albumName = new SimpleStringProperty();
    private final String image;
    private final String albumId;

    public Album(String name, String albumName, int trackNr, String image, String albumId) {
        this.image = image;
        this.id.set(trackNr);
        this.name.set(name);
        this.albumName.set(albumName);
        this.albumId = albumId;
    }

    @Override
    public String toString() {
        return "Album{" +
                "id=" + id +
                ", name=" + name +
                ", albumName=" + albumName +
                ", image='" + image + '\'' +
                ", albumId='" + albumId + '\'' +
                '}';
    }

    public int getTrackNr() {
        return id.get();
    }

    public String getName() {
        return name.get();
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public void setId(int id) {
        this.id.set(id);
    }

    public IntegerProperty idProperty() {
        return this.id;
    }

    public StringProperty nameProperty() {
        return this.name;
    }

    public String getAlbumName() {
        return albumName.get();
    }

    public void setAlbumName(String albumName) {
        this.albumName.set(albumName);
    }

    public StringProperty albumNameProperty() {
        return albumName;
    }

    public String getAlbumId() {
        return albumId;
    }

    public ImageView getImage() {
        // computeIfAbsent loads each distinct image string once; when getImageObject returns null
        // no entry is stored, so the ImageView is built with no image.
        Image image_temp = map.computeIfAbsent(image, image -> getImageObject());
        return new ImageView(image_temp);
    }

    private Image getImageObject() {
        // The literal string "null" marks a track without a cover.
        if (image.equals("null")) {
            return null;
        }
        // Scaled to 100 by 100 without keeping the ratio or smoothing, and loaded in the
        // background, so the call returns before the pixels are ready.
        return new Image(image, 100.0, 100.0, false, false, true);
    }
}
