package mp3tag.property;

/**
 * Reads and writes the program's settings.
 */
public interface IPropertyHandler {

    /**
     * Used when no date is stored. Its format is "yyyy-MM-dd HH:mm:ss", the same as this value.
     */
    String DEFAULT_LAST_MESSAGE_DATE = "2000-01-01 00:00:00";

    String getProperty(String key);

    String getProperty(String key, String defaultValue);

    /**
     * Stores the value; a null value removes the key.
     */
    void setProperty(String key, String value);

    boolean isDeveloper();

    void loadSyncedProperties();

    void saveSettingsOnline();
}
