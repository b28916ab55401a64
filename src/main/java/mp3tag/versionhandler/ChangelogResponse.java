/*
 * Holds one release-notes entry as values fixed at construction: a version, a type, and the entry
 * text in two languages. Only the two texts can be read, so callers pick one by language.
 */
package mp3tag.versionhandler;

/**
 * One entry of the release notes, in English and German.
 */
public class ChangelogResponse {

    private final String version;
    private final String type;
    private final String textEn;
    private final String textDe;

    public ChangelogResponse(String version, String type, String textEn, String textDe) {
        this.version = version;
        this.type = type;
        this.textEn = textEn;
        this.textDe = textDe;
    }

    public String getTextEn() {
        return textEn;
    }

    public String getTextDe() {
        return textDe;
    }
}
