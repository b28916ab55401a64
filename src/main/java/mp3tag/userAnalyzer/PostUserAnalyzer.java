/*
 * Gathers details about the running machine and the app's settings into one JSON object and posts
 * it to a remote analysis endpoint in a single call. Only the two architecture entries are
 * guarded. Any other failure, including one from the post itself, propagates to the caller.
 */
package mp3tag.userAnalyzer;

import java.awt.Dimension;
import java.awt.Toolkit;

import mp3tag.connectionHandler.PostHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.user.UserController;
import mp3tag.user.UserData;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class PostUserAnalyzer extends AbstractMacAnalyzer {

    private static final Logger logger = Logger.getLogger(PostUserAnalyzer.class);

    public static void sendUserData() throws Exception {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        JSONObject params = new JSONObject();
        params.put("user", getMacAddress());
        params.put("os", System.getProperty("os.name"));
        // getWidth and getHeight return doubles, so a 1920 by 1080 screen is sent as
        // "1920.0x1080.0".
        params.put("res", screenSize.getWidth() + "x" + screenSize.getHeight());
        params.put("language", propertyHandler.getProperty("Language"));
        params.put("version", "3.2.0");
        // When no user is logged in, the id comes from the empty user rather than being left out.
        params.put("user_id", UserController.getInstance().getUserData().orElse(UserData.EmptyUser()).getId());
        // A missing start counter is sent as "0".
        params.put("count", PropertyFileHandler.getInstance().getProperty("startCounter", "0"));
        params.put("errorReportStatus", PropertyFileHandler.getInstance().getProperty("sendErrorData"));
        try {
            params.put("jdkBit", System.getProperty("sun.arch.data.model"));
            params.put("osBit", System.getProperty("os.arch"));
        } catch (Exception ex) {
            logger.error("Erorr in user analyze", ex);
        }
        // The request goes out only after every entry has been set.
        PostHandler postHandler = new PostHandler("https://rest.audioeditor.example/api/v1/user/analyze");
        postHandler.sendJSONPost(params);
    }
}
