/*
 * Singleton holding the dimming rectangle. init binds its size to its parent region and hides it,
 * and showBlockingRectangle toggles its visibility. Before init, showBlockingRectangle does
 * nothing.
 */
package mp3tag.controlsfx;

import javafx.scene.layout.Region;
import javafx.scene.shape.Rectangle;

/**
 * A rectangle over the whole main view that dims and blocks it while a dialog is open.
 */
public class BlockingRectangle {

    private static BlockingRectangle instance;
    private Rectangle rectangle;

    public static synchronized BlockingRectangle getInstance() {
        if (instance == null) {
            instance = new BlockingRectangle();
        }
        return instance;
    }

    public BlockingRectangle init(Rectangle rectangle) {
        this.rectangle = rectangle;
        // The rectangle must already sit inside a Region when init is called, so that the cast and
        // the size bindings work.
        Region parent = (Region) rectangle.getParent();
        rectangle.widthProperty().bind(parent.widthProperty());
        rectangle.heightProperty().bind(parent.heightProperty());
        rectangle.setVisible(false);
        return this;
    }

    public void showBlockingRectangle(boolean show) {
        if (rectangle != null) {
            rectangle.setVisible(show);
        }
    }
}
