package mp3tag.versionhandler;

/**
 * A version number such as "3.2.0", compared part by part.
 */
public class Version implements Comparable<Version> {

    private final String version;

    public Version(String version) {
        // Only digits split by single dots are accepted. "3.2.0" and "3" pass; "3.2.", "v3" and
        // null throw.
        if (version == null || !version.matches("\\d+(\\.\\d+)*")) {
            throw new IllegalArgumentException("Invalid version format: " + version);
        }
        this.version = version;
    }

    public String get() {
        return version;
    }

    /**
     * @return -1, 0 or 1 as this version is older than, equal to or newer than the other; missing
     * parts count as 0, so "3.2" equals "3.2.0"
     */
    @Override
    public int compareTo(Version other) {
        String[] thisParts = version.split("\\.");
        String[] otherParts = other.version.split("\\.");
        for (int i = 0; i < Math.max(thisParts.length, otherParts.length); i++) {
            // A missing part counts as 0. Parts compare as numbers, so "3.10" is newer than "3.9".
            // A part above Integer.MAX_VALUE throws here.
            int thisPart = i < thisParts.length ? Integer.parseInt(thisParts[i]) : 0;
            int otherPart = i < otherParts.length ? Integer.parseInt(otherParts[i]) : 0;
            if (thisPart != otherPart) {
                return thisPart < otherPart ? -1 : 1;
            }
        }
        return 0;
    }
}
