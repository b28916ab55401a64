/*
 * Each instance copies one original MP3 into a shared temporary directory under a random name. The
 * caller edits that copy, either by writing bytes into it or by pointing the handler at another
 * file, and renameFile then copies it back, either over the original or under a cleaned new name
 * in the same folder. When the path changes, renameFile deletes the original afterwards. The
 * static helpers clean filenames and empty the temporary directory.
 */
package mp3tag.items;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Random;

import mp3tag.filehandler.FileHandler;
import mp3tag.property.PropertyFileHandler;

public class TemporaryFileHandler {

    /**
     * Arrays.binarySearch in cleanFilenameString needs this table in ascending order.
     */
    private static final int[] ILLEGAL_CHARS_FOR_FILLENAME = {
            34, 60, 62, 124, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
            11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
            24, 25, 26, 27, 28, 29, 30, 31, 58, 42, 63, 92, 47};

    static {
        // Without this sort the binary search could miss entries that are present.
        Arrays.sort(ILLEGAL_CHARS_FOR_FILLENAME);
    }

    /**
     * Shared by every instance.
     */
    private static final File TEMPORARY_DIRECTORY = new File(System.getProperty("java.io.tmpdir") + "/mp3TagsForTracks");
    /**
     * Limits the cleaned name, which is measured before ".mp3" is appended.
     */
    private static final int MAXIMUM_FILE_LENGTH = 230;
    private final File originalFile;
    private File temporaryFile;

    public TemporaryFileHandler(File originalFile) throws IOException {
        this.originalFile = originalFile;
        // mkdir returns false when the directory already exists, and that result is ignored.
        TEMPORARY_DIRECTORY.mkdir();
        Random rand = new Random();
        // A random number from 1 to 2000 plus System.nanoTime keeps names of parallel copies
        // apart; REPLACE_EXISTING overwrites any clash.
        int randomNumber = rand.nextInt(2000) + 1;
        this.temporaryFile = new File(TEMPORARY_DIRECTORY.getAbsolutePath() + "/temp" + randomNumber + "_" + Long.toString(System.nanoTime()) + ".mp3");
        Files.copy(originalFile.toPath(), this.temporaryFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Only this first path is registered for deletion on exit; a file later set through
        // setTemporaryFile is not.
        this.temporaryFile.deleteOnExit();
    }

    /**
     * Deletes only the direct entries; File.delete does not remove non-empty subdirectories, and
     * then the directory itself stays too. Failures are ignored.
     */
    public static void deleteTempDirectory() {
        String[] entries = TEMPORARY_DIRECTORY.list();
        if (entries != null) {
            for (String s : entries) {
                File currentFile = new File(TEMPORARY_DIRECTORY.getPath(), s);
                currentFile.delete();
            }
        }

        TEMPORARY_DIRECTORY.delete();
    }

    /**
     * Each character found in the table is replaced by the filenameReplacementCharacter property,
     * and the result is then cut, so a 300-character name ends up with 230 characters.
     */
    public static String cleanFilenameString(String badFileName) {
        StringBuilder cleanName = new StringBuilder();
        for (int i = 0; i < badFileName.length(); i++) {
            int c = badFileName.charAt(i);
            if (Arrays.binarySearch(ILLEGAL_CHARS_FOR_FILLENAME, c) < 0) {
                cleanName.append((char) c);
            } else {
                cleanName.append(PropertyFileHandler.getInstance().getProperty("filenameReplacementCharacter"));
            }
        }
        if (cleanName.length() > MAXIMUM_FILE_LENGTH) {
            cleanName.setLength(MAXIMUM_FILE_LENGTH);
        }
        return cleanName.toString();
    }

    /**
     * Without a new name the temporary file is copied over the original's own path.
     */
    public String renameFile() throws IOException {
        return renameFile(null);
    }

    public String renameFile(String newFileName) throws IOException {
        String originalFilePath;
        if (newFileName != null) {
            String escapedFileName = cleanFilenameString(newFileName);
            // Keeps the original's folder, everything before the last separator.
            originalFilePath = originalFile.getAbsolutePath().substring(0, originalFile.getAbsolutePath().lastIndexOf(File.separator));
            originalFilePath = originalFilePath + File.separator + escapedFileName + ".mp3";
        } else {
            originalFilePath = originalFile.getAbsolutePath();
        }
        // The original is deleted only after the copy, so a failed copy leaves it in place.
        try {
            Files.copy(temporaryFile.toPath(), new File(originalFilePath).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (AccessDeniedException accessDeniedException) {
            // If writing is denied, a new name is tried, e.g. "/m/Song.mp3" becomes
            // "/m/Songmp3TagsForTracks42.mp3". This copy has no REPLACE_EXISTING, so it throws if
            // that name already exists.
            Random rand = new Random();
            originalFilePath = FileHandler.replaceLast(originalFilePath, ".mp3", "") + "mp3TagsForTracks" + (rand.nextInt(10000) + 1) + ".mp3";
            Files.copy(temporaryFile.toPath(), new File(originalFilePath).toPath());

        }
        // A copy under the original's own name has replaced it already.
        if (!Files.isSameFile(originalFile.toPath(), new File(originalFilePath).toPath()) && !Files.deleteIfExists(originalFile.toPath())) {
            throw new FileSystemException("Cannot delete File");
        }
        // The path actually written, which may be the fallback name.
        return originalFilePath;
    }

    /**
     * Overwrites the current temporary file, truncating what was there before.
     */
    public void writeContentToTemporaryFile(byte[] content) throws IOException {
        try (FileOutputStream fileOutputStream = new FileOutputStream(temporaryFile.getAbsolutePath())) {
            fileOutputStream.write(content);
        }
    }

    public File getTemporaryFile() {
        return temporaryFile;
    }

    /**
     * Changes which file renameFile copies from.
     */
    public void setTemporaryFile(File temporaryFile) {
        this.temporaryFile = temporaryFile;
    }

    public File getOriginalFile() {
        return originalFile;
    }
}
