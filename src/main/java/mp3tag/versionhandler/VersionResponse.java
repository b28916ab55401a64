package mp3tag.versionhandler;

/**
 * The current release as the release service names it.
 */
public class VersionResponse {

    private final String version;

    /**
     * Holds the text as given; unlike Version, it is not checked.
     */
    public VersionResponse(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
