/*
 * Wraps an org.json array so that callers get this package's JSONObject and the checked
 * JSONException instead of org.json's unchecked error; JSONObject.getJSONArray builds it through
 * the package-private constructor.
 */
package pelbetor.ri.json;

import java.util.ArrayList;
import java.util.List;

public class JSONArray {
    private final org.json.JSONArray json;

    JSONArray(org.json.JSONArray json) {
        this.json = json;
    }

    public int length() {
        return json.length();
    }

    public JSONObject getJSONObject(int index) throws JSONException {
        try {
            return new JSONObject(json.getJSONObject(index));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    /**
     * The elements as objects; an element that is not an object fails on first read.
     */
    public List<JSONObject> asList() throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        // The list is filled in index order, and the first element that is not an object ends the
        // call with JSONException, so no partial list comes back.
        for (int i = 0; i < length(); i++) {
            list.add(getJSONObject(i));
        }
        return list;
    }
}
