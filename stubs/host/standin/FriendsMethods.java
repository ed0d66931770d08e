package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN: the stand-in network's page methods for the friends screens (chats, inactive and lost
 * friends, blocks, the signed-in user's activity log, the friends' profile pictures). Each answer
 * is computed from the data ("people" with their status, "friends", "chats", "blocks",
 * "activity_log"). Chats and the activity log are paged: one "loading" reply per page (its rows,
 * "request" = {"offset": next} to resume from, "percent"), the last page "complete". The other
 * methods answer one "complete". A row about a person the data does not know fails the request
 * ("error"), as a page that cannot load would.
 */
class FriendsMethods {

    static final int PAGE = 10;

    static void register(Map<String, Method> methods) {
        methods.put("get_chat_friends", new Method() {
            public void answer(Network net, JSONObject p, Reply r) throws Exception {
                List<JSONObject> rows = new ArrayList<>();
                // DeactivatedActivity's types ("inactive" from its opener, "deactivated") ask for the
                // inactive accounts only (deactivated, disabled, deleted)
                boolean inactiveOnly = p.optString("type").equals("inactive") || p.optString("type").equals("deactivated");
                for (JSONObject chat : Network.newestFirst(net.list("chats"))) {
                    String id = chat.getString("user_id");
                    if (inactiveOnly && status(net, id).equals("active")) continue;
                    long time = Network.time(chat);
                    rows.add(row(net, id).put("friend_status", chatStatus(net, id)).put("messages_count",
                            chat.optInt("messages_count")).put("timestamp", time).put("time", time));
                }
                paged(r, "friends", rows, p);
            }
        });
        methods.put("get_inactive_friends", new Method() {
            public void answer(Network net, JSONObject p, Reply r) throws Exception {
                JSONArray friends = new JSONArray();
                for (String id : net.friendsOf(net.me())) {
                    String status = status(net, id);
                    if (!status.equals("active")) friends.put(row(net, id).put("friend_status", status));
                }
                r.complete(new JSONObject().put("friends", friends));
            }
        });
        methods.put("get_lost_friends_status", new Method() {
            public void answer(Network net, JSONObject p, Reply r) throws Exception {
                JSONArray lost = p.getJSONArray("lost_friends"), friends = new JSONArray();
                for (int i = 0; i < lost.length(); i++) {
                    String id = lost.getJSONObject(i).getString("user_id");
                    String status = net.person(id) == null ? "deleted" : status(net, id);
                    if (status.equals("active")) status = blocked(net, id, null) ? "blocked" : "unfriended";
                    JSONObject row = net.person(id) == null ? lost.getJSONObject(i) : row(net, id);
                    friends.put(row.put("friend_status", status));
                }
                r.complete(new JSONObject().put("friends", friends));
            }
        });
        methods.put("get_block", new Method() {
            public void answer(Network net, JSONObject p, Reply r) throws Exception {
                JSONArray friends = new JSONArray();
                for (JSONObject block : Network.newestFirst(net.list("blocks"))) {
                    if (block.optString("by").equals("me")) {
                        friends.put(row(net, block.getString("user_id")).put("time", Network.time(block)));
                    }
                }
                r.complete(new JSONObject().put("friends", friends));
            }
        });
        methods.put("get_profile_photo", new Method() {
            public void answer(Network net, JSONObject p, Reply r) throws Exception {
                JSONArray friends = new JSONArray();
                for (String id : net.friendsOf(net.me())) {
                    JSONObject row = row(net, id);
                    friends.put(row.put("avatar", net.person(id).optString("hd_avatar", row.getString("avatar"))));
                }
                r.complete(new JSONObject().put("friends", friends));
            }
        });
        methods.put("get_activity_log", new Method() {
            public void answer(Network net, JSONObject p, Reply r) throws Exception {
                String type = p.optString("type");
                if (type.startsWith("liked_")) {
                    PostsMethods.likedLog(net, p, r);
                } else if (type.equals("who_you_unfriended") || type.equals("who_unfriended_you")) {
                    friendshipLog(net, p, r);
                } else {
                    actionLog(net, p, r, type);
                }
            }
        });
    }

    /**
     * The friendship part of the log (both unfriend screens share it): "You removed X from friends"
     * for the people the user unfriended, "You became friends with X" for the friendships ("friend")
     * and for those who unfriended the user (the log keeps only that trace of them).
     */
    static void friendshipLog(Network net, JSONObject p, Reply r) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject log : Network.newestFirst(net.list("activity_log"))) {
            String action = log.optString("action");
            if (!action.equals("unfriend") && !action.equals("friend")) continue;
            JSONObject row = row(net, log.getString("user_id"));
            row.put("label", (action.equals("unfriend") && log.optString("by").equals("me") ? "You removed " + row.getString("name") + " from friends"
                    : "You became friends with " + row.getString("name"))).put("timestamp", Network.time(log));
            rows.add(row);
        }
        paged(r, "friends", rows, p);
    }

    /**
     * Tags, likes and comments of the log: who_tagged_you (tags by others), who_you_tagged,
     * who_you_liked, who_you_commented (by the user). One friend row per entry (the screen counts
     * repeats); tags and comments also come as comments (user_id = the other person, user = the
     * author) for "View comments".
     */
    static void actionLog(Network net, JSONObject p, Reply r, String type) throws Exception {
        final String action = type.contains("tag") ? "tag" : type.contains("liked") ? "like" : "comment";
        final String by = type.equals("who_tagged_you") ? "other" : "me";
        final List<JSONObject> entries = new ArrayList<>();
        for (JSONObject log : Network.newestFirst(net.list("activity_log"))) {
            if (log.optString("action").equals(action) && log.optString("by").equals(by)) entries.add(log);
        }
        PostsMethods.paged(r, null, entries, p, PAGE, new PostsMethods.Page() {
            public void fill(Network net, List<JSONObject> page, JSONObject reply) throws Exception {
                JSONArray friends = new JSONArray(), comments = new JSONArray();
                for (JSONObject log : page) {
                    String id = log.getString("user_id");
                    long time = Network.time(log);
                    friends.put(row(net, id).put("timestamp", time));
                    if (action.equals("like")) continue;
                    JSONObject author = row(net, by.equals("me") ? net.me() : id);
                    String text = action.equals("tag") ? author.getString("name") + " tagged "
                            + row(net, by.equals("me") ? id : net.me()).getString("name") : author.getString("name") + " commented";
                    JSONObject comment = new JSONObject().put("id", "log-" + entries.indexOf(log)).put("user_id", id).put("user", author)
                            .put("timestamp", time).put("title", new JSONObject().put("text", text))
                            .put("body", new JSONObject().put("text", log.optString("text")));
                    JSONObject post = net.find("posts", "id", log.optString("post_id"));
                    if (post != null) comment.put("post_id", post.getString("id")).put("owner", row(net, post.getString("owner")));
                    comments.put(comment);
                }
                reply.put("friends", friends).put("comments", comments);
            }
        });
    }

    /** Answers rows from the request's cursor on, PAGE at a time, the last page "complete". */
    static void paged(Reply r, String key, List<JSONObject> rows, JSONObject p) throws Exception {
        PostsMethods.paged(r, key, rows, p, PAGE, null);
    }

    /** A person as the pages list them: user_id, name, avatar ("" when none). */
    static JSONObject row(Network net, String id) throws Exception {
        JSONObject user = net.user(id);
        if (user == null) throw new IllegalStateException("unknown person " + id);
        return user.put("avatar", user.optString("avatar", ""));
    }

    static String status(Network net, String id) {
        JSONObject person = net.person(id);
        return person == null ? "deleted" : person.optString("status", "active");
    }

    /** Whether a block stands between the user and id (by "me" or "other"; null: either). */
    static boolean blocked(Network net, String id, String by) {
        for (JSONObject block : net.list("blocks")) {
            if (block.optString("user_id").equals(id) && (by == null || block.optString("by").equals(by))) return true;
        }
        return false;
    }

    /** A chat partner's standing: inactive account, blocked_me, friend or not_friend. */
    static String chatStatus(Network net, String id) {
        String status = status(net, id);
        if (!status.equals("active")) return status;
        if (blocked(net, id, "other")) return "blocked_me";
        return net.friendsOf(net.me()).contains(id) ? "friend" : "not_friend";
    }
}
