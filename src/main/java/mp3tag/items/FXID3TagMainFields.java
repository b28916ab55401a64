package mp3tag.items;

import com.mpatric.mp3agic.ID3Wrapper;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v23Tag;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;

import javax.imageio.ImageIO;

import mp3tag.Controller;
import mp3tag.CoverImageHandler;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class FXID3TagMainFields {

    public static final String JPEG_MIME_TYPE = "image/jpeg";

    private final Logger logger = Logger.getLogger(FXID3TagMainFields.class);

    private final TextField artistFin;
    private final TextField songFin;
    private final TextField trackFin;
    private final TextField albumFin;
    private final TextField yearFin;
    private final TextField albumArtistFin;
    private final ComboBox<Genre> genre;

    public FXID3TagMainFields(TextField artistFin, TextField songFin, TextField trackFin, TextField albumFin, TextField yearFin, TextField albumArtistFin, ComboBox<Genre> genre) {
        this.artistFin = artistFin;
        this.songFin = songFin;
        this.trackFin = trackFin;
        this.albumFin = albumFin;
        this.yearFin = yearFin;
        this.albumArtistFin = albumArtistFin;
        this.genre = genre;
    }

    public TextField getArtistFin() {
        return artistFin;
    }

    public TextField getSongFin() {
        return songFin;
    }

    public TextField getTrackFin() {
        return trackFin;
    }

    public TextField getAlbumFin() {
        return albumFin;
    }

    public TextField getYearFin() {
        return yearFin;
    }

    public TextField getAlbumArtistFin() {
        return albumArtistFin;
    }

    public ComboBox<Genre> getGenre() {
        return genre;
    }

    public ID3Wrapper convertFinFieldsToWrapper(ID3Wrapper id3Wrapper, boolean isPlaceholderImage) {

        HashMap<String, String> properties = new HashMap<>();
        properties.put("title", getSongFin().getText());
        properties.put("artist", getArtistFin().getText());
        properties.put("album", getAlbumFin().getText());
        properties.put("year", getYearFin().getText());
        properties.put("track", getTrackFin().getText());
        properties.put("albumArtist", getAlbumArtistFin().getText());

        //Change variables in ID3-wrapper
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            try {
                if (!(entry.getValue() == null || entry.getValue().equals(Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS))) {
                    if ((id3Wrapper.getId3v1Tag() == null || id3Wrapper.getId3v2Tag() == null) && StringUtils.isNotEmpty(entry.getValue())) {
                        id3Wrapper = new ID3Wrapper(new ID3v1Tag(), new ID3v23Tag());
                    }
                    BeanUtils.setProperty(id3Wrapper, entry.getKey(), entry.getValue().isEmpty() ? "\u0000" : entry.getValue());
                }

            } catch (IllegalAccessException | InvocationTargetException e) {
                logger.error("Cannot set Fin-Field to ID3Wrapper", e);
            }
        }
        if (isGenreSet()) {
            id3Wrapper.setGenre(getGenre().getValue().getId());
        }

        if (!isPlaceholderImage) {
            addImageToWrapper(id3Wrapper, CoverImageHandler.getInstance().getAlbumCoverImage().getImage());
        }
        return id3Wrapper;
    }

    public byte[] getByteArrayFromImage(Image coverImage) {

        byte[] result = null;
        BufferedImage bImage = SwingFXUtils.fromFXImage(coverImage, null);
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        if (bImage != null) {
            BufferedImage convertedBufferedImage = new BufferedImage(bImage.getWidth(), bImage.getHeight(), BufferedImage.TYPE_INT_RGB);
            convertedBufferedImage.createGraphics().drawImage(bImage, 0, 0, Color.WHITE, null);
            try {
                ImageIO.write(convertedBufferedImage, "jpeg", s);
                s.flush();
                result = s.toByteArray();
                s.close();

            } catch (IOException e) {
                logger.error("Cannot add the album image to ID3-Tag", e);
            }
        }
        return result;
    }

    public void setAllFieldsToNull() {
        getArtistFin().setText(null);
        getSongFin().setText(null);
        getAlbumFin().setText(null);
        getTrackFin().setText(null);
        getYearFin().setText(null);
        getGenre().setValue(null);
        getAlbumArtistFin().setText(null);
    }

    private boolean isGenreSet() {
        return getGenre().getValue() != null && getGenre().getValue() != Genre.Placeholder;
    }

    private void addImageToWrapper(ID3Wrapper id3Wrapper, Image coverImage) {
        if (coverImage != null) {
            id3Wrapper.setAlbumImage(getByteArrayFromImage(coverImage), JPEG_MIME_TYPE);
        } else if (id3Wrapper.getId3v2Tag() != null) {
            id3Wrapper.getId3v2Tag().clearAlbumImage();
        }
    }
}
