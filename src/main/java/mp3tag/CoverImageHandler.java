/*
 * Holds the single cover ImageView of the tag form. init must run before the other methods: it
 * binds the view's width to its grid pane and adds a click handler that opens a file chooser. A
 * chosen image replaces the shown one and sets albumCoverChanged, which callers read and reset.
 * setCoverImage with null shows the bundled placeholder.
 */
package mp3tag;

import java.io.File;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;

/**
 * The album cover of the tag form. A click on the cover lets the user choose a new image.
 */
public class CoverImageHandler {

    private static CoverImageHandler instance;
    private ImageView albumCoverImage;
    private Image placeholder;
    /**
     * Only a chosen file or a caller sets this; setCoverImage leaves it alone, so covers set by
     * code do not count as changes.
     */
    private boolean albumCoverChanged;

    public static synchronized CoverImageHandler getInstance() {
        if (instance == null) {
            instance = new CoverImageHandler();
        }
        return instance;
    }

    public void init(GridPane imageGridPane, ImageView albumCoverImage) {
        this.albumCoverImage = albumCoverImage;
        // The placeholder is loaded once here and reused for every null cover.
        this.placeholder = new Image(CoverImageHandler.class.getResource("/images/mp3tagsfortracks_small.png").toString());
        albumCoverImage.fitWidthProperty().bind(imageGridPane.widthProperty());
        albumCoverImage.setOnMouseClicked(event -> chooseCoverImage());
    }

    /**
     * @param image the cover to show; null shows the placeholder
     * @return whether the placeholder is shown
     */
    public boolean setCoverImage(Image image) {
        albumCoverImage.setImage(image == null ? placeholder : image);
        // True exactly when the placeholder went in, so callers can tell a real cover from the
        // fallback.
        return image == null;
    }

    public ImageView getAlbumCoverImage() {
        return albumCoverImage;
    }

    public boolean isAlbumCoverChanged() {
        return albumCoverChanged;
    }

    public void setAlbumCoverChanged(boolean albumCoverChanged) {
        this.albumCoverChanged = albumCoverChanged;
    }

    private void chooseCoverImage() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(Controller.resourceBundle.getString("cover.choose"));
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Images", "*.jpg", "*.jpeg", "*.png"));
        // The chooser is owned by the main stage; it returns null when cancelled, which leaves
        // both the cover and the flag unchanged.
        File file = chooser.showOpenDialog(Main.getStage());
        if (file != null) {
            setCoverImage(new Image(file.toURI().toString()));
            setAlbumCoverChanged(true);
        }
    }
}
