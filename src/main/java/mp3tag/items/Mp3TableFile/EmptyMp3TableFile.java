package mp3tag.items.Mp3TableFile;

import mp3tag.Controller;

/**
 * An album track that no file was matched to; nothing is written for it.
 */
public class EmptyMp3TableFile implements IMp3TableFile {

    /**
     * Nothing to mark, since there is no file whose tags could be saved.
     */
    @Override
    public void setChanged() {
    }

    @Override
    public String toString() {
        return Controller.resourceBundle.getString("albumCompare.noFile");
    }
}
