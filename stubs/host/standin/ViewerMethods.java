package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN: the stand-in network's page methods for the viewer screens: the full-size photo, the
 * playable video url, and the comments of a post, photo, video or comment, a page per request.
 */
class ViewerMethods {

    /** Comments per get_comments page. */
    static final int PAGE = 10;

    static void register(Map<String, Method> methods) {
        methods.put("get_full_size", new Method() {
            public void answer(Network net, JSONObject p, Reply r) throws Exception {
                JSONObject photo = net.find("photos", "photo_id", p.getString("photo_id"));
                JSONObject reply = new JSONObject();
                if (photo.has("hd_src")) reply.put("hd_src", photo.getString("hd_src"));
                r.complete(reply);
            }
        });
        methods.put("get_video_url", new Method() {
            public void answer(Network net, JSONObject p, Reply r) throws Exception {
                JSONObject video = net.find("videos", "video_id", p.getString("video_id"));
                r.complete(new JSONObject().put("video_url", video.getString("video_url")));
            }
        });
        methods.put("get_comments", new Method() {
            public void answer(Network net, JSONObject p, Reply r) throws Exception {
                String type = p.getString("type");
                JSONArray comments;
                JSONObject post = null;
                if (type.equals("comments-from-reply")) {
                    comments = reply(net, p.getString("comment_id")).getJSONArray("replies");
                } else if (type.equals("comments-on-photo")) {
                    comments = net.find("photos", "photo_id", p.getString("post_id")).optJSONArray("comments");
                } else if (type.equals("comments-on-video")) {
                    comments = net.find("videos", "video_id", p.getString("post_id")).optJSONArray("comments");
                } else if (type.equals("comments-from-article")) {
                    post = net.find("posts", "id", p.getString("post_id"));
                    comments = post.optJSONArray("comments");
                } else {
                    throw new IllegalArgumentException("no comments for type " + type);
                }
                // Replies read oldest first; a top-level list is ranked (most replies, then newest)
                // unless the newest are asked for.
                String viewOption = p.optString("viewOption", type.equals("comments-from-reply") ? "TOPLEVEL" : "RANKED_THREADED");
                List<JSONObject> sorted = new ArrayList<>();
                for (int i = 0; comments != null && i < comments.length(); i++) sorted.add(comments.getJSONObject(i));
                final boolean ranked = viewOption.equals("RANKED_THREADED"), oldestFirst = viewOption.equals("TOPLEVEL");
                Collections.sort(sorted, new Comparator<JSONObject>() {
                    public int compare(JSONObject a, JSONObject b) {
                        int byReplies = ranked ? replies(b) - replies(a) : 0;
                        int byAge = Long.compare(a.optLong("ago"), b.optLong("ago"));
                        return byReplies != 0 ? byReplies : oldestFirst ? -byAge : byAge;
                    }
                });
                int from = p.has("page_info") ? p.getJSONObject("page_info").optInt("offset") : 0;
                int to = Math.min(from + PAGE, sorted.size());
                JSONArray page = new JSONArray();
                for (int i = from; i < to; i++) page.put(comment(net, sorted.get(i), post));
                JSONObject reply = new JSONObject().put("comments", page)
                        .put("page_info", new JSONObject().put("viewOption", viewOption).put("offset", to));
                if (to < sorted.size()) r.loading(reply);
                else r.complete(reply);
            }
        });
    }
    /** The comment with this id, at any depth, on any post, photo or video. */
    static JSONObject reply(Network net, String id) {
        List<JSONObject> open = new ArrayList<>();
        for (String list : new String[]{"posts", "photos", "videos"}) open.addAll(net.list(list));
        while (!open.isEmpty()) {
            JSONObject item = open.remove(0);
            if (item.has("user_id") && item.optString("id").equals(id)) return item;
            JSONArray children = item.has("comments") ? item.optJSONArray("comments") : item.optJSONArray("replies");
            for (int i = 0; children != null && i < children.length(); i++) open.add(children.optJSONObject(i));
        }
        throw new IllegalArgumentException("no comment " + id);
    }

    static int replies(JSONObject comment) {
        JSONArray replies = comment.optJSONArray("replies");
        return replies == null ? 0 : replies.length();
    }

    /** A comment as the page shows it (CommentAdapter's fields). */
    static JSONObject comment(Network net, JSONObject c, JSONObject post) throws Exception {
        JSONObject out = new JSONObject().put("id", c.getString("id")).put("user_id", c.getString("user_id"))
                .put("user", PostsMethods.owner(net, c.getString("user_id"))).put("timestamp", Network.time(c))
                .put("body", new JSONObject().put("text", c.optString("text")));
        if (replies(c) > 0) out.put("reply_count", replies(c));
        if (c.has("likes")) out.put("reactors", c.getJSONArray("likes").length());
        if (post != null) out.put("post_id", post.getString("id")).put("owner", net.user(post.getString("owner")));
        JSONArray attachments = new JSONArray();
        JSONArray ids = c.optJSONArray("photo_ids");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject photo = net.find("photos", "photo_id", ids.getString(i));
            attachments.put(new JSONObject().put("photo_id", photo.get("photo_id")).put("sd_src", photo.get("sd_src")));
        }
        ids = c.optJSONArray("video_ids");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject video = net.find("videos", "video_id", ids.getString(i));
            attachments.put(new JSONObject().put("video_id", video.get("video_id")).put("thumb", video.opt("thumb")));
        }
        if (attachments.length() > 0) out.put("attachments", attachments);
        return out;
    }
}
