/*
 * Registers the home and start screen methods, each wrapped by signedIn so the sign-in check runs
 * before any data is read. Unfriend changes only the loaded data: it removes each person from the
 * other's list in the in-memory friends object, and nothing here writes that back to the data
 * file, so later answers in the same run see the change.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;
import java.util.Map;

/**
 * STAND-IN: the stand-in network's page methods for the start and the home screens. Each answers
 * one `complete` computed from the data; with nobody signed in ("me" null) each answers new_login.
 */
class HomeMethods {

    static void register(Map<String, Method> methods) {
        methods.put("get_detail_account", signedIn(new Method() {
            public void answer(Network net, JSONObject p, Reply r) throws Exception {
                String id = p.has("user_id") ? p.getString("user_id") : net.me();
                JSONObject person = net.person(id);
                if (person == null) {
                    r.complete(new JSONObject());
                } else if (p.optBoolean("get_hd_avatar")) {
                    JSONObject hd = new JSONObject().put("avatar", person.optString("hd_avatar", person.optString("avatar")));
                    for (JSONObject photo : net.list("photos")) {
                        if (photo.optString("hd_src").equals(hd.getString("avatar"))) hd.put("photo_id", photo.getString("photo_id"));
                    }
                    r.complete(hd);
                } else {
                    r.complete(net.user(id).put("status", person.optString("status", "active")));
                }
            }
        }));
        methods.put("get_about", signedIn(new Method() {
            public void answer(Network net, JSONObject p, Reply r) throws Exception {
                r.complete(net.person(p.getJSONObject("user_data").getString("user_id")).optString("about", ""));
            }
        }));
        methods.put("unfriend", signedIn(new Method() {
            public void answer(Network net, JSONObject p, Reply r) throws Exception {
                String id = p.getJSONObject("user_data").getString("user_id");
                if (!net.friendsOf(net.me()).contains(id)) {
                    r.error(new JSONObject().put("error_title", "Unfriend").put("error_message", "You are not friends.").put("error_detail", "not a friend: " + id));
                    return;
                }
                remove(net, net.me(), id);
                remove(net, id, net.me());
                r.complete(new JSONObject().put("user_id", id).put("unfriended", true));
            }
        }));
        methods.put("get_avatar", signedIn(new Method() {
            public void answer(Network net, JSONObject p, Reply r) throws Exception {
                JSONArray users = new JSONArray(), media = p.getJSONArray("media");
                for (int i = 0; i < media.length(); i++) {
                    JSONObject user = net.user(media.getJSONObject(i).optString("user_id"));
                    if (user != null) users.put(new JSONObject().put("user_id", user.get("user_id")).put("avatar", user.opt("avatar")));
                }
                r.complete(new JSONObject().put("users", users));
            }
        }));
        methods.put("get_friend_lists", signedIn(new Method() {
            public void answer(Network net, JSONObject p, Reply r) throws Exception {
                JSONArray friends = new JSONArray();
                for (String id : net.friendsOf(net.me())) {
                    JSONObject person = net.person(id);
                    if (person != null && "active".equals(person.optString("status", "active"))) friends.put(net.user(id));
                }
                r.complete(new JSONObject().put("friends", friends));
            }
        }));
        methods.put("get_search", signedIn(new Method() {
            public void answer(Network net, JSONObject p, Reply r) throws Exception {
                String query = p.getString("query").toLowerCase(Locale.ROOT);
                JSONArray users = new JSONArray();
                for (JSONObject person : net.list("people")) {
                    if (person.optString("name").toLowerCase(Locale.ROOT).contains(query)) users.put(net.user(person.getString("user_id")));
                }
                r.complete(new JSONObject().put("users", users));
            }
        }));
    }

    /** Nobody signed in: the page asks for a new login instead of answering. */
    private static Method signedIn(final Method method) {
        return new Method() {
            public void answer(Network net, JSONObject p, Reply r) throws Exception {
                if (net.me() == null) r.send("new_login", "complete", null);
                else method.answer(net, p, r);
            }
        };
    }

    private static void remove(Network net, String from, String id) {
        JSONArray list = net.data.optJSONObject("friends").optJSONArray(from);
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.optString(i).equals(id)) list.remove(i--);
        }
    }
}
