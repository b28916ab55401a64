/*
 * Fetches a URL through GetHandler and parses the answer body with org.json: as a JSON object, as
 * a JSON array, or as XML turned into a JSON object.
 */
package mp3tag;

import java.io.IOException;

import mp3tag.connectionHandler.GetHandler;
import mp3tag.items.HeaderParameter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

/**
 * Base of the classes that read JSON (or XML) answers from the online services.
 */
public abstract class AbstractJsonHandler {

    public JSONObject readJsonFromUrl(String url, HeaderParameter... headers) throws IOException {
        return new JSONObject(new GetHandler(url).sendGet(headers));
    }

    public JSONArray readJsonArrayFromUrl(String url, HeaderParameter... headers) throws IOException {
        return new JSONArray(new GetHandler(url).sendGet(headers));
    }

    /**
     * Passes no headers, so only the User-Agent that GetHandler sets goes with the request.
     */
    public JSONObject readXMLFromUrl(String url) throws IOException {
        return XML.toJSONObject(new GetHandler(url).sendGet());
    }
}
