package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN: the stand-in network's page methods for the older screens (Deactivated, FriendHistory,
 * FriendUpdate, NewFriendPosts, Popular_Post..., Who_Liked_Or_Commented_You, Who_Never_Like). Each
 * answer is computed from the data; where the current methods already compute the same thing
 * (chat friends, stories, a profile's posts, likers and commenters) the older name hands over to them.
 * The *_doc_id lookups answer the page's query id first as "loading" (NewFriendPosts takes it only
 * then), then "complete". "New" posts are those of the last day.
 */
class OlderMethods {

    static final long DAY = 86400;

    static void register(final Map<String, Method> methods) {
        for (final String doc : new String[]{"get_message_doc_id", "get_log_activity_doc_id",
                "get_gridview_post_doc_id", "get_comment_doc_id", "get_stories_doc_id"}) {
            methods.put(doc, new Method() {
                public void answer(Network net, JSONObject p, Reply r) throws Exception {
                    String id = Integer.toHexString(doc.hashCode());
                    JSONObject reply = new JSONObject().put(doc, doc.equals("get_stories_doc_id")
                            ? new JSONObject().put("doc_id", id) : id);
                    r.loading(reply);
                    r.complete(reply);
                }
            });
        }
        methods.put("get_inactive", new Method() {
            public void answer(Network net, JSONObject p, Reply r) throws Exception {
                // the signed-in user's friends whose accounts are no longer active, in friend-list order
                List<JSONObject> rows = new ArrayList<>();
                List<String> friends = net.friendsOf(net.me());
                for (int i = 0; i < friends.size(); i++) {
                    String status = FriendsMethods.status(net, friends.get(i));
                    if (status.equals("active") || net.person(friends.get(i)) == null) continue;
                    rows.add(FriendsMethods.row(net, friends.get(i)).put("friend_status", status).put("index", i));
                }
                FriendsMethods.paged(r, "friends", rows, p);
            }
        });
        methods.put("get_log_activity", new Method() {
            public void answer(Network net, JSONObject p, Reply r) throws Exception {
                // who_you_never_like: the people whose things the user liked; else the whole log, labelled
                boolean likes = p.optString("type").equals("who_you_never_like");
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject log : Network.newestFirst(net.list("activity_log"))) {
                    String action = log.optString("action");
                    boolean me = log.optString("by").equals("me");
                    if (likes && !(action.equals("like") && me)) continue;
                    JSONObject row = FriendsMethods.row(net, log.getString("user_id"));
                    String name = row.getString("name");
                    rows.add(likes ? row : row.put("timestamp", Network.time(log)).put("label",
                            action.equals("friend") ? "You became friends with " + name
                            : action.equals("unfriend") ? (me ? "You removed " + name + " from friends" : name + " removed you from friends")
                            : action.equals("tag") ? (me ? "You tagged " + name : name + " tagged you")
                            : (me ? "You " : name + " ") + (action.equals("like") ? "liked" : "commented on")
                            + (me ? " " + name + "'s post" : " your post")));
                }
                FriendsMethods.paged(r, "friends", rows, p);
            }
        });
        methods.put("get_friend_status", new Method() {
            public void answer(Network net, JSONObject p, Reply r) throws Exception {
                // the changed (lost) friends' standing, as for the current screen
                methods.get("get_lost_friends_status").answer(net, new JSONObject().put("lost_friends", p.getJSONArray("friends")), r);
            }
        });
        methods.put("get_new_posts", new Method() {
            public void answer(Network net, JSONObject p, Reply r) throws Exception {
                // the friends the screen sends and favourites, with posts of the last day; each reply
                // holds the whole list so far
                List<String> ids = new ArrayList<>();
                for (String key : new String[] {"active_friends", "favorites"}) {
                    JSONArray people = p.optJSONArray(key);
                    for (int i = 0; people != null && i < people.length(); i++) {
                        String id = people.getJSONObject(i).optString("user_id");
                        if (!id.isEmpty() && !ids.contains(id)) ids.add(id);
                    }
                }
                JSONArray list = new JSONArray();
                for (int i = 0; i < ids.size(); i++) {
                    List<JSONObject> posts = recent(net, ids.get(i));
                    if (!posts.isEmpty()) {
                        list.put(PostsMethods.owner(net, ids.get(i)).put("post_count", posts.size())
                                .put("timestamp", Network.time(posts.get(0))));
                    }
                    if (i < ids.size() - 1) {
                        r.loading(new JSONObject().put("friends", new JSONArray(list.toString())).put("percent", (i + 1) * 100 / ids.size()));
                    }
                }
                r.complete(new JSONObject().put("friends", list));
            }
        });
        methods.put("get_list_stories", methods.get("get_stories_list"));
        methods.put("get_friend_stories", methods.get("get_detail_stories"));
        methods.put("get_posts", new Method() {
            public void answer(Network net, JSONObject p, Reply r) throws Exception {
                // a profile's posts; for new_friend_posts only those of the last day
                String id = PostsMethods.profileId(net, p);
                List<JSONObject> posts = new ArrayList<>();
                for (JSONObject post : p.optString("type").equals("new_friend_posts") ? recent(net, id)
                        : PostsMethods.byOwner(net, "posts", id)) {
                    posts.add(PostsMethods.post(net, post, true));
                }
                PostsMethods.paged(r, "posts", posts, p, null);
            }
        });
        methods.put("get_top_posts", new Method() {
            public void answer(Network net, JSONObject p, Reply r) throws Exception {
                // the posts of the top pages the screen sends
                JSONArray pages = p.getJSONArray("top_pages");
                List<JSONObject> posts = new ArrayList<>();
                for (int i = 0; i < pages.length(); i++) {
                    for (JSONObject post : PostsMethods.byOwner(net, "posts", pages.getJSONObject(i).optString("user_id"))) {
                        posts.add(PostsMethods.post(net, post, true));
                    }
                }
                PostsMethods.paged(r, "posts", posts, p, null);
            }
        });
        methods.put("get_recent_posts", new Method() {
            public void answer(Network net, JSONObject p, Reply r) throws Exception {
                // the profile's posts, newest first, in one reply (the screens go on at the first reply)
                JSONArray posts = new JSONArray();
                for (JSONObject post : PostsMethods.byOwner(net, "posts", PostsMethods.profileId(net, p))) {
                    posts.put(PostsMethods.post(net, post, true));
                }
                r.complete(new JSONObject().put("all_posts", posts).put("percent", 100));
            }
        });
        methods.put("get_dont_care", new Method() {
            public void answer(Network net, JSONObject p, Reply r) throws Exception {
                // the friends sent who reacted to none of the posts sent
                JSONObject request = p.getJSONObject("request");
                List<String> likers = new ArrayList<>();
                JSONArray posts = request.getJSONArray("posts");
                for (int i = 0; i < posts.length(); i++) {
                    JSONObject post = net.find("posts", "id", posts.getJSONObject(i).optString("id"));
                    JSONArray reactions = post == null ? null : post.optJSONArray("reactions");
                    for (int k = 0; reactions != null && k < reactions.length(); k++) likers.add(reactions.getString(k));
                }
                JSONArray friends = request.getJSONArray("friends"), rest = new JSONArray();
                for (int i = 0; i < friends.length(); i++) {
                    if (!likers.contains(friends.getJSONObject(i).optString("user_id"))) rest.put(friends.getJSONObject(i));
                }
                r.complete(new JSONObject().put("__friends", rest).put("percent", 100));
            }
        });
    }

    /** A person's posts of the last day, newest first. */
    static List<JSONObject> recent(Network net, String owner) {
        List<JSONObject> posts = new ArrayList<>();
        for (JSONObject post : PostsMethods.byOwner(net, "posts", owner)) {
            if (post.optLong("ago") < DAY) posts.add(post);
        }
        return posts;
    }
}
