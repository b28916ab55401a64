package mp3tag.jsonMessages;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mp3tag.AbstractJsonHandler;
import mp3tag.connectionHandler.GetHandler;
import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class MessageHandler extends AbstractJsonHandler {
    private static final String USER_AGENT = "Mozilla/5.0";
    private final IPropertyHandler propertyHandler = PropertyFileHandler.getInstance();
    private final Logger logger = Logger.getLogger(MessageHandler.class);

    /**
     * Send http get request to given url and gives back a reply which is converted into a string array
     *
     * @return an array of string with all message
     * @throws Exception if something went wrong with address or http request itsef
     */
    public String[] sendGet() throws Exception {
        // The stored last date has its spaces turned into %20 so it fits in the query string; with
        // no stored date the default from IPropertyHandler is sent.
        String url = "https://service.example/api/v1/user/messages?lastDate=" + propertyHandler.getProperty("lastMessageDate", IPropertyHandler.DEFAULT_LAST_MESSAGE_DATE).replaceAll(" ", "%20") + "&lang=" + propertyHandler.getProperty("Language");
        String response = new GetHandler(url).sendGet(null);

        if (response.length() > 0) {
            List<JSONObject> jsonList = stringToJson(response);
            if (jsonList.size() > 0) {
                ArrayList<String> messages = new ArrayList<String>();

                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
                for (int i = 0; i < jsonList.size(); i++) {
                    JSONObject item = jsonList.get(i);
                    // The time field must match yyyy-MM-dd HH:mm:ss or parse throws, and that
                    // aborts the whole call.
                    Date date = format.parse((String) item.get("time"));
                    messages.add(df.format(date) + ": " + item.get("message"));
                    // Only the last item's time is stored as lastMessageDate, so the next request
                    // starts from the last entry in the order the server returned.
                    if (i == jsonList.size() - 1) {
                        propertyHandler.setProperty("lastMessageDate", (String) item.get("time"));
                    }
                }

                return messages.toArray(new String[messages.size()]);
            }

        }
        // Both an empty response and an empty JSON array give null, not an empty array, so callers
        // must check for null.
        return null;
    }

    /**
     * Split the json array from onotes rest to a single jsonobject list
     *
     * @param s input json array
     * @return List of single json object
     */
    private List<JSONObject> stringToJson(String s) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray jsonArr = new JSONArray(s);
        for (int i = 0; i < jsonArr.length(); i++) {
            JSONObject jsonObj = jsonArr.getJSONObject(i);
            list.add(jsonObj);
        }
        return list;
    }
}
