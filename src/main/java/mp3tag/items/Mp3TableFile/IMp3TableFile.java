package mp3tag.items.Mp3TableFile;

/**
 * An entry of the album comparison: a file of the table, or no file.
 */
public interface IMp3TableFile {

    /**
     * Marks the entry for saving. Entries without a file ignore this.
     */
    void setChanged();
}
