package mp3tag.utils;

/**
 * Tells which operating system the program runs on.
 */
public class OSValidator {

    public static String getOS() {
        return System.getProperty("os.name");
    }

    public static boolean isWindows() {
        // Any os.name containing "win" in any case counts, e.g. "Windows 11".
        return getOS().toLowerCase().contains("win");
    }
}
