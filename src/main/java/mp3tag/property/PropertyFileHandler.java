/*
 * Keeps the program settings in one Properties object, shared through the getInstance singleton.
 * It is loaded once, from the user's file or from the bundled defaults, and each change writes the
 * whole file back. Three keys can also be fetched from and sent to the account's settings service
 * as JSON with the user's bearer token. The static encryptText and decryptText turn text into
 * Base64 AES and back, using a key derived from the operating-system user name.
 */
package mp3tag.property;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import mp3tag.connectionHandler.GetHandler;
import mp3tag.connectionHandler.PostHandler;
import mp3tag.items.HeaderParameter;
import mp3tag.user.UserController;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Settings kept in a properties file in the user's home folder. On the first start the file is
 * created from the defaults resource.
 */
public class PropertyFileHandler implements IPropertyHandler {

    private static final String SETTINGS_URL = "https://rest.tagservice.example/api/v1/user/settings";
    /**
     * The settings that follow the account when "synchronizeSettings" is on.
     */
    private static final String[] SYNCED_PROPERTIES = {"Theme", "Language", "columnOrder"};
    /**
     * Used for both the Cipher and the key spec, so encryption and decryption stay matched.
     */
    private static final String CIPHER = "AES";
    /**
     * Created on the first getInstance call; getInstance is synchronized, so concurrent first
     * calls still share one object.
     */
    private static PropertyFileHandler instance;
    private final Logger logger = Logger.getLogger(PropertyFileHandler.class);
    /**
     * The ".mp3TagsForTracks" folder under the home directory is created on the first save.
     */
    private final File propertyFile = new File(System.getProperty("user.home"), ".mp3TagsForTracks/settings.properties");
    private final Properties properties = new Properties();

    private PropertyFileHandler() {
        // No settings file exists until the first save, so each start before then reads the
        // defaults again. A failed read is logged, and whatever had been loaded so far is kept.
        try (InputStream in = propertyFile.exists() ? new FileInputStream(propertyFile)
                : PropertyFileHandler.class.getResourceAsStream("/defaultSettings.properties")) {
            properties.load(in);
        } catch (IOException e) {
            logger.error("Cannot read settings", e);
        }
    }

    public static synchronized PropertyFileHandler getInstance() {
        if (instance == null) {
            instance = new PropertyFileHandler();
        }
        return instance;
    }

    public static String encryptText(String text) {
        // null passes through, so an unset value stays unset.
        if (text == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key());
            // The UTF-8 bytes are encrypted and Base64 encoded, so the result can be stored as a
            // property value. Any failure is rethrown unchecked.
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot encrypt text", e);
        }
    }

    public static String decryptText(String text) {
        if (text == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, key());
            // Reverses encryptText. Text encrypted under another user name fails here with
            // IllegalStateException, because the key differs.
            return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot decrypt text", e);
        }
    }

    private static SecretKeySpec key() throws Exception {
        // SHA-256 yields 32 bytes, and the first 16 form a 128-bit AES key that is the same on
        // every call by the same user.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(("Mp3TagsForTracks" + System.getProperty("user.name")).getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, 0, 16, CIPHER);
    }

    @Override
    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    @Override
    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    @Override
    public synchronized void setProperty(String key, String value) {
        // Per IPropertyHandler, null removes the key, so getProperty with a default returns that
        // default again.
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
        // Each call rewrites the file, so saving ten settings in a row means ten writes;
        // synchronized keeps those writes from overlapping.
        save();
    }

    @Override
    public boolean isDeveloper() {
        // Only "true", in any case, counts; a missing or any other value gives false.
        return Boolean.parseBoolean(getProperty("developer", "false"));
    }

    /**
     * Loads the settings stored with the account of the logged-in user.
     */
    @Override
    public void loadSyncedProperties() {
        try {
            // Only the three synced keys are copied, and keys absent from the reply keep their
            // local values. A failed request or bad JSON is logged and leaves local values in
            // place.
            JSONObject settings = new JSONObject(new GetHandler(SETTINGS_URL).sendGet(authorization()));
            for (String key : SYNCED_PROPERTIES) {
                if (settings.has(key)) {
                    properties.setProperty(key, settings.getString(key));
                }
            }
            // Written once, after all keys are set.
            save();
        } catch (Exception e) {
            logger.error("Cannot load synchronized settings", e);
        }
    }

    /**
     * Stores the synchronized settings with the account of the logged-in user.
     */
    @Override
    public void saveSettingsOnline() {
        JSONObject settings = new JSONObject();
        for (String key : SYNCED_PROPERTIES) {
            // A key with no value gives null, which org.json's put treats as removing the key, so
            // that key is simply left out of the request.
            settings.put(key, getProperty(key));
        }
        try {
            // Failures are only logged; the local file is not touched.
            new PostHandler(SETTINGS_URL, authorization()).sendJSONPost(settings);
        } catch (Exception e) {
            logger.error("Cannot save settings online", e);
        }
    }

    private HeaderParameter authorization() {
        // The token is read each time a request is built, so it reflects the current login.
        return new HeaderParameter("Authorization", "Bearer " + UserController.getInstance().getJwtToken());
    }

    private void save() {
        // Creates the settings folder if it is absent. A failed write is only logged, which leaves
        // memory and file out of step until the next successful save.
        propertyFile.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(propertyFile)) {
            properties.store(out, "Mp3TagsForTracks");
        } catch (IOException e) {
            logger.error("Cannot save settings to " + propertyFile, e);
        }
    }
}
