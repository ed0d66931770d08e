package standin;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the social network behind the app's pages. Its data is a JSON file (system property
 * network.file, else stubs/network.json; tests hand in their own with use(File)). Every reply is
 * computed from that data and the request's parameters by the Method registered for the request's
 * method_input; an unknown method, or a Method that fails, answers "error".
 * Times in the data are "ago" seconds before now, so the data does not age.
 */
public class Network {

    static final Map<String, Method> METHODS = new HashMap<>();

    static {
        HomeMethods.register(METHODS);
        FriendsMethods.register(METHODS);
        PostsMethods.register(METHODS);
        ViewerMethods.register(METHODS);
        OlderMethods.register(METHODS);
    }

    private static Network current;

    public final JSONObject data;

    Network(JSONObject data) {
        this.data = data;
    }

    public static synchronized Network get() {
        if (current == null) {
            use(new File(System.getProperty("network.file", "stubs/network.json")));
        }
        return current;
    }

    public static synchronized void use(File file) {
        try {
            current = new Network(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("stand-in network data " + file, e);
        }
    }

    public void serve(WebView webView, JSONObject params) {
        Reply reply = new Reply(shadowOf(webView).getJavascriptInterface("app_data"),
                params.optString("method_input"), params.optString("REQUEST_ID"));
        Method method = METHODS.get(reply.method);
        if (method == null) {
            if (!reply.method.startsWith("init_")) {
                reply.error("{\"error_detail\":\"unknown method " + reply.method + "\"}");
            }
            return;
        }
        try {
            method.answer(this, params, reply);
        } catch (Exception e) {
            reply.error("{\"error_detail\":" + JSONObject.quote(String.valueOf(e)) + "}");
        }
    }

    /** The signed-in user's id, or null when nobody is signed in. */
    public String me() {
        return data.isNull("me") ? null : data.optString("me");
    }

    /** Epoch seconds of an item whose "ago" is seconds before now. */
    public static long time(JSONObject item) {
        return System.currentTimeMillis() / 1000 - item.optLong("ago");
    }

    /** The user object the pages show for a person: user_id, name, avatar; null if unknown. */
    public JSONObject user(String id) {
        JSONArray people = data.optJSONArray("people");
        for (int i = 0; people != null && i < people.length(); i++) {
            JSONObject person = people.optJSONObject(i);
            if (person.optString("user_id").equals(id)) {
                JSONObject user = new JSONObject();
                try {
                    user.put("user_id", id).put("name", person.optString("name")).put("avatar", person.optString("avatar", null));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                return user;
            }
        }
        return null;
    }

    /** The whole data record of a person, or null. */
    public JSONObject person(String id) {
        return find("people", "user_id", id);
    }

    /** The object of a top-level array whose idKey has this value, or null. */
    public JSONObject find(String key, String idKey, String id) {
        for (JSONObject item : list(key)) {
            if (item.optString(idKey).equals(id)) return item;
        }
        return null;
    }

    /** The items sorted newest first (least "ago" first). */
    public static List<JSONObject> newestFirst(List<JSONObject> items) {
        Collections.sort(items, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(a.optLong("ago"), b.optLong("ago"));
            }
        });
        return items;
    }

    /** The friend ids of a person ("friends": {id: [ids]}). */
    public List<String> friendsOf(String id) {
        List<String> ids = new ArrayList<>();
        JSONObject friends = data.optJSONObject("friends");
        JSONArray list = friends == null ? null : friends.optJSONArray(id);
        for (int i = 0; list != null && i < list.length(); i++) {
            ids.add(list.optString(i));
        }
        return ids;
    }

    /** The objects of a top-level array of the data. */
    public List<JSONObject> list(String key) {
        List<JSONObject> items = new ArrayList<>();
        JSONArray array = data.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(array.optJSONObject(i));
        }
        return items;
    }
}
