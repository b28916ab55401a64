/*
 * Posts a JSON object as a UTF-8 request body, with the headers given at construction, and returns
 * the answer read by GetHandler.readBody. Each call opens a new connection.
 */
package mp3tag.connectionHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import mp3tag.items.HeaderParameter;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Posts a JSON object and returns the body of the answer.
 */
public class PostHandler {

    private final Logger logger = Logger.getLogger(PostHandler.class);
    private final String url;
    /**
     * Sent with every post after the Content-Type; an empty array adds no headers.
     */
    private final HeaderParameter[] headers;

    public PostHandler(String url, HeaderParameter... headers) {
        this.url = url;
        this.headers = headers;
    }

    public String sendJSONPost(JSONObject jsonObject) throws IOException {
        logger.debug("POST " + url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        // Output must be enabled before getOutputStream is called, or writing the body fails.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        for (HeaderParameter header : headers) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        // The body stream is closed before the answer is read; readBody then throws IOException
        // when the server answers with an error status.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
        }
        return GetHandler.readBody(connection);
    }
}
