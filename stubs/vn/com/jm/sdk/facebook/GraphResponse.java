// Stand-in for the Facebook SDK (sign-in, not served here): the answer to a graph request.
package vn.com.jm.sdk.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject json;

    GraphResponse(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJSONObject() {
        return json;
    }
}
