/*
 * Parses JSON text through org.json and reads keys from the result. The get methods turn
 * org.json's unchecked error into the checked JSONException, while the opt methods throw nothing
 * and return the given default. JSONArray builds instances through the package-private
 * constructor, so nested objects share this wrapping.
 */
package pelbetor.ri.json;

/**
 * A JSON object; the parsing and access are handed on to org.json, whose unchecked errors become
 * JSONException.
 */
public class JSONObject {
    private final org.json.JSONObject json;

    public JSONObject(String text) throws JSONException {
        try {
            this.json = new org.json.JSONObject(text);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    /**
     * Holds the given org.json object itself rather than a parsed copy; JSONArray.getJSONObject
     * uses it for array elements.
     */
    JSONObject(org.json.JSONObject json) {
        this.json = json;
    }

    public int getInt(String key) throws JSONException {
        try {
            return json.getInt(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public String getString(String key) throws JSONException {
        try {
            return json.getString(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    /**
     * A missing key, or a value that org.json cannot read as an int, yields defaultValue rather
     * than an error.
     */
    public int optInt(String key, int defaultValue) {
        return json.optInt(key, defaultValue);
    }

    public String optString(String key, String defaultValue) {
        return json.optString(key, defaultValue);
    }

    public JSONArray getJSONArray(String key) throws JSONException {
        try {
            return new JSONArray(json.getJSONArray(key));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }
}
