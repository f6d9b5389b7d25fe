package app.util;

import org.json.JSONObject;

import java.util.Map;

public class MapEncoder {

    /** the map as the text of one JSON object. */
    public static String encode(Map<String, String> map) {
        // The text is compact JSON on one line, with no indentation.
        return new JSONObject(map).toString();
    }
}
