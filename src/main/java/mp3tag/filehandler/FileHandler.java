/*
 * Writes edited ID3 tags to an MP3 by working on copies, never on the original directly. The
 * original is copied into the temporary directory, the tags are set on that copy and saved under a
 * second path ending in "_tmp", and renameFile then copies the tagged file back into the
 * original's folder under a name built from the tags. On Windows, and only when requested,
 * setMp3Volumne runs Mp3GainVolume on a further copy and copies it back over the same path. The
 * chosen save folder is kept in a field and also written to the "SaveFolder" property.
 */
package mp3tag.filehandler;

import com.mpatric.mp3agic.ID3Wrapper;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.IOException;

import mp3tag.Mp3GainVolume;
import mp3tag.items.TemporaryFileHandler;
import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.utils.Converter;
import mp3tag.utils.OSValidator;

import org.apache.log4j.Logger;

public class FileHandler implements IFileHandler {

    private static final String TEMPORARY_FILE_ENDING = "_tmp";
    private final IPropertyHandler propertyHandler = PropertyFileHandler.getInstance();
    private final Logger logger = Logger.getLogger(FileHandler.class);
    private File saveFolder;

    /**
     * The greedy "(.*)" with the (?s) flag captures as much as possible, so only the last match of
     * regex is replaced, e.g. "a.mp3.mp3" gives "a.mp3". The regex argument is a regular
     * expression, so the "." in ".mp3" matches any character.
     */
    public static String replaceLast(String text, String regex, String replacement) {
        return text.replaceFirst("(?s)(.*)" + regex, "$1" + replacement);
    }

    @Override
    public Mp3File saveMp3File(Mp3File mp3FileToSave, ID3Wrapper id3Wrapper, String saveFormat, boolean withVolume) throws Exception {
        String fileName = Converter.id3WrapperToFilenameConverter(id3Wrapper, saveFormat);
        //if the filename is not given
        if (fileName.equals(saveFormat) || fileName.equals(" - ")) {
            logger.info("Filename is not given - use old filename for file");
            File file = new File(mp3FileToSave.getFilename());
            fileName = replaceLast(file.getName(), ".mp3", "");
        }
        logger.info("Create temporary filehandler for " + mp3FileToSave.getFilename());
        TemporaryFileHandler temporaryFileHandler = new TemporaryFileHandler(new File(mp3FileToSave.getFilename()));
        Mp3File mp3File = new Mp3File(temporaryFileHandler.getTemporaryFile());
        logger.info("Set id3-tags to temporary file");
        mp3File.setId3v1Tag(id3Wrapper.getId3v1Tag());
        mp3File.setId3v2Tag(id3Wrapper.getId3v2Tag());
        logger.info("Save mp3-file to " + temporaryFileHandler.getTemporaryFile().getAbsolutePath() + TEMPORARY_FILE_ENDING);
        // The tagged copy is written to a second path so that mp3agic does not write over the file
        // it is reading.
        mp3File.save(temporaryFileHandler.getTemporaryFile().getAbsolutePath() + TEMPORARY_FILE_ENDING);
        // The handler is repointed to the "_tmp" file so that renameFile copies the tagged
        // version, not the untagged copy.
        temporaryFileHandler.setTemporaryFile(new File(temporaryFileHandler.getTemporaryFile().getAbsolutePath() + TEMPORARY_FILE_ENDING));
        logger.info("Create new mp3-file to " + fileName);
        // renameFile cleans the name, places it in the original's folder and deletes the original
        // when the path differs; the returned path is reopened so the caller gets the file as
        // saved.
        Mp3File returnMp3File = new Mp3File(temporaryFileHandler.renameFile(fileName));
        // withVolume only matters on Windows; even then the SetVolume property can still skip the
        // adjustment.
        if (OSValidator.isWindows()) {
            if (withVolume) {
                setMp3Volumne(returnMp3File);
            }
        } else {
            logger.info("Keine Lautstärkeanpassung da es sich um kein Windowssystem handelt. System: " + OSValidator.getOS());
        }
        return returnMp3File;
    }

    @Override
    public String setSaveFolder(File saveFolder) {
        this.saveFolder = saveFolder;
        if (saveFolder != null) {
            propertyHandler.setProperty("SaveFolder", saveFolder.toString());
            return saveFolder.toString();
        }
        return null;
    }

    @Override
    public File getSaveFolder() {
        return saveFolder;
    }

    /**
     * Works on its own temporary copy; renameFile() with no name copies the adjusted copy back
     * onto the same path. "Volume" defaults to 98 and a non-numeric value makes Integer.parseInt
     * throw NumberFormatException.
     */
    private void setMp3Volumne(Mp3File mp3File) throws IOException, InterruptedException {
        logger.info("Set new volume to " + mp3File.getFilename());
        TemporaryFileHandler temporaryFileHandler = new TemporaryFileHandler(new File(mp3File.getFilename()));
        Mp3GainVolume mp3gain = new Mp3GainVolume();
        if (Boolean.parseBoolean(propertyHandler.getProperty("SetVolume", "true"))) {
            mp3gain.analyze(temporaryFileHandler.getTemporaryFile().getPath(), Integer.parseInt(propertyHandler.getProperty("Volume", "98")));
            temporaryFileHandler.renameFile();
        }
    }
}
