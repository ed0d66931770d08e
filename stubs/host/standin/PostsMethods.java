/*
 * Registers the posts screen methods, and each list answer goes through paged. paged either puts a
 * page of items under a key or lets a Page callback build the reply's "friends" and "comments"
 * from the raw data items. The answers come from the loaded data file, including the top pages
 * that get_top_posts_today reads from AppData.
 */
package standin;

import android.text.TextUtils;

import com.app.AppData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN: the stand-in network's page methods for the posts screens (posts, top pages, stories,
 * photos, videos, likers / commenters / story viewers, and the liked items of the activity log).
 * Each answer is computed from the data: reactions and comments per post, likes per photo, views per
 * video and story. Lists are paged: every request is answered with one "loading" reply per page
 * (its items, "request" = {"offset": next} to resume from, "percent") and a final "complete".
 */
class PostsMethods {

    static final int PAGE = 3;
    static final int CROP = 160;

    static void register(Map<String, Method> methods) {
        methods.put("get_most_liked_posts", new Method() {
            public void answer(Network net, JSONObject p, Reply r) throws Exception {
                List<JSONObject> posts = new ArrayList<>();
                for (JSONObject post : byOwner(net, "posts", profileId(net, p))) posts.add(post(net, post, true));
                paged(r, "posts", posts, p, null);
            }
        });
        methods.put("get_detail_post", new Method() {
            public void answer(Network net, JSONObject p, Reply r) throws Exception {
                JSONArray found = new JSONArray();
                for (JSONObject post : net.list("posts")) {
                    if (post.optString("id").equals(p.optString("post_id"))) found.put(post(net, post, false));
                }
                r.complete(new JSONObject().put("posts", found));
            }
        });
        methods.put("get_top_pages", new Method() {
            public void answer(Network net, JSONObject p, Reply r) throws Exception {
                JSONArray pages = new JSONArray();
                for (JSONObject page : net.list("pages")) pages.put(owner(net, page.optString("user_id")));
                r.complete(pages);
            }
        });
        methods.put("get_top_posts_today", new Method() {
            public void answer(Network net, JSONObject p, Reply r) throws Exception {
                // the script reads the top pages the screen stored with setParamMap("top_pages")
                String stored = AppData.getInstance().getParamMap("top_pages");
                JSONArray pages = stored == null ? new JSONArray() : new JSONArray(stored);
                List<JSONObject> posts = new ArrayList<>();
                for (int i = 0; i < pages.length(); i++) {
                    for (JSONObject post : byOwner(net, "posts", pages.getJSONObject(i).optString("user_id"))) {
                        if (post.optLong("ago") < OlderMethods.DAY) posts.add(post(net, post, true));
                    }
                }
                paged(r, "posts", posts, p, null);
            }
        });
        methods.put("get_new_friends_posts", new Method() {
            public void answer(Network net, JSONObject p, Reply r) throws Exception {
                List<String> friends = net.friendsOf(net.me());
                List<JSONObject> posts = new ArrayList<>();
                for (JSONObject post : Network.newestFirst(net.list("posts"))) {
                    if (friends.contains(post.optString("owner"))) {
                        posts.add(post(net, post, true).put("sort_index", Network.time(post)));
                    }
                }
                paged(r, "posts", posts, p, null);
            }
        });
        methods.put("get_detail_stories", new Method() {
            public void answer(Network net, JSONObject p, Reply r) throws Exception {
                List<JSONObject> stories = new ArrayList<>();
                for (JSONObject story : byOwner(net, "stories", profileId(net, p))) {
                    JSONObject photo = new JSONObject().put("photo_id", story.optString("story_id"))
                            .put("sd_src", story.optString("sd_src"));
                    stories.add(new JSONObject().put("id", story.optString("story_id"))
                            .put("owner", owner(net, story.optString("owner"))).put("timestamp", Network.time(story))
                            .put("photos", new JSONArray().put(photo)));
                }
                paged(r, "posts", stories, p, null);
            }
        });
        methods.put("get_stories_list", new Method() {
            public void answer(Network net, JSONObject p, Reply r) throws Exception {
                // each reply carries the whole list so far (the screen replaces its list)
                List<String> friends = net.friendsOf(net.me());
                JSONArray list = new JSONArray();
                for (int i = 0; i < friends.size(); i++) {
                    List<JSONObject> stories = byOwner(net, "stories", friends.get(i));
                    if (stories.isEmpty()) continue;
                    list.put(owner(net, friends.get(i)).put("post_count", stories.size())
                            .put("timestamp", Network.time(stories.get(0))));
                    r.loading(new JSONObject().put("friends", new JSONArray(list.toString()))
                            .put("percent", (i + 1) * 100 / friends.size()));
                }
                r.complete(new JSONObject().put("friends", list));
            }
        });
        methods.put("get_most_liked_photos", new Method() {
            public void answer(Network net, JSONObject p, Reply r) throws Exception {
                List<JSONObject> photos = new ArrayList<>();
                for (JSONObject photo : byOwner(net, "photos", profileId(net, p))) {
                    int likes = count(photo.optJSONArray("likes"));
                    photos.add(photo(net, photo).put("like_count", likes).put("sort_p", likes)
                            .put("comment_count", commentCount(photo.optJSONArray("comments"))));
                }
                paged(r, "photos", photos, p, null);
            }
        });
        methods.put("get_most_viewed_videos", new Method() {
            public void answer(Network net, JSONObject p, Reply r) throws Exception {
                List<JSONObject> videos = new ArrayList<>();
                for (JSONObject video : byOwner(net, "videos", profileId(net, p))) {
                    videos.add(video(video).put("viewCount", video.optInt("views"))
                            .put("like_count", count(video.optJSONArray("likes"))));
                }
                paged(r, "videos", videos, p, null);
            }
        });
        methods.put("get_feedback_post", new Method() {
            public void answer(Network net, JSONObject p, Reply r) throws Exception {
                // request.all_posts: the posts the screen chose; one page of posts per reply
                JSONObject request = p.getJSONObject("request");
                final boolean liker = p.getBoolean("isLiker");
                final String me = profileId(net, p);
                List<JSONObject> posts = objects(request.getJSONArray("all_posts"));
                paged(r, null, posts, p, new Page() {
                    public void fill(Network net, List<JSONObject> page, JSONObject reply) throws Exception {
                        JSONArray friends = new JSONArray(), comments = new JSONArray();
                        for (JSONObject sent : page) {
                            JSONObject post = net.find("posts", "id", sent.optString("id"));
                            if (post == null) continue;
                            if (liker) {
                                JSONArray reactions = post.optJSONArray("reactions");
                                for (int i = 0; reactions != null && i < reactions.length(); i++) {
                                    if (!reactions.getString(i).equals(me)) friends.put(one(net, reactions.getString(i)));
                                }
                            } else {
                                for (JSONObject c : allComments(post.optJSONArray("comments"))) {
                                    if (c.optString("user_id").equals(me)) continue;
                                    friends.put(one(net, c.optString("user_id")));
                                    comments.put(comment(net, c, post));
                                }
                            }
                        }
                        reply.put("friends", friends).put("comments", comments);
                    }
                });
            }
        });
        methods.put("get_most_story_viewers", new Method() {
            public void answer(Network net, JSONObject p, Reply r) throws Exception {
                paged(r, null, byOwner(net, "stories", net.me()), p, new Page() {
                    public void fill(Network net, List<JSONObject> page, JSONObject reply) throws Exception {
                        JSONArray friends = new JSONArray();
                        for (JSONObject story : page) {
                            JSONArray viewers = story.optJSONArray("viewers");
                            for (int i = 0; viewers != null && i < viewers.length(); i++) {
                                friends.put(one(net, viewers.getString(i)));
                            }
                        }
                        reply.put("friends", friends);
                    }
                });
            }
        });
    }

    /**
     * get_activity_log for the types liked_photo, liked_video and liked_post (FriendsMethods hands
     * these over): the signed-in user's likes, newest first, as the "files" the liked screen reads.
     */
    static void likedLog(Network net, JSONObject p, Reply r) throws Exception {
        String type = p.optString("type");
        String key = type.equals("liked_photo") ? "photo_id" : type.equals("liked_video") ? "video_id" : "post_id";
        List<JSONObject> files = new ArrayList<>();
        for (JSONObject log : Network.newestFirst(net.list("activity_log"))) {
            if (!log.optString("action").equals("like") || !log.optString("by").equals("me") || !log.has(key)) continue;
            JSONObject item = net.find(key.equals("post_id") ? "posts" : key.equals("photo_id") ? "photos" : "videos",
                    key.equals("post_id") ? "id" : key, log.optString(key));
            if (item == null) continue;
            JSONObject owner = owner(net, item.optString("owner"));
            JSONObject file;
            if (key.equals("photo_id")) {
                file = photo(net, item);
            } else if (key.equals("video_id")) {
                file = video(item);
            } else {
                file = new JSONObject().put("post_id", log.optString(key)).put("owner", owner)
                        .put("title", new JSONObject().put("text", name(net, net.me()) + " liked "
                                + owner.optString("name") + "'s post."))
                        .put("body", new JSONObject().put("text", item.optString("body")));
            }
            files.add(file.put("user", owner).put("timestamp", Network.time(log)));
        }
        paged(r, "files", files, p, null);
    }

    interface Page {
        void fill(Network net, List<JSONObject> page, JSONObject reply) throws Exception;
    }

    /**
     * Answers the items from the request's cursor on, PAGE at a time: each page as "loading" with
     * "request" {"offset": next} and "percent", then "complete" (the last page, or nothing left).
     */
    static void paged(Reply r, String key, List<JSONObject> items, JSONObject p, Page page) throws Exception {
        paged(r, key, items, p, PAGE, page);
    }

    /** The same, size items a page. */
    static void paged(Reply r, String key, List<JSONObject> items, JSONObject p, int size, Page page) throws Exception {
        // One call sends every page from the request's offset onward. For example, 7 items from
        // offset 0 send "loading" with offset 3 and percent 42, then "loading" with offset 6 and
        // percent 85, then "complete" with offset 7 and percent 100. An empty list, or an offset
        // at or past the end, sends a single "complete" with an empty page and percent 100,
        // because the loop body always runs once.
        JSONObject request = p.optJSONObject("request");
        int offset = request == null ? 0 : request.optInt("offset");
        Network net = Network.get();
        do {
            int end = Math.min(items.size(), offset + size);
            List<JSONObject> part = items.subList(Math.min(offset, end), end);
            JSONObject next = request == null ? new JSONObject() : new JSONObject(request.toString());
            JSONObject reply = new JSONObject().put("request", next.put("offset", end))
                    .put("percent", items.isEmpty() ? 100 : end * 100 / items.size());
            if (page == null) {
                reply.put(key, new JSONArray(part));
            } else {
                page.fill(net, part, reply);
            }
            offset = end;
            if (end < items.size()) r.loading(reply); else r.complete(reply);
        } while (offset < items.size());
    }

    /** The profile a request is about (its user_data), else the signed-in user. */
    static String profileId(Network net, JSONObject p) {
        JSONObject user = p.optJSONObject("user_data");
        return user != null && user.has("user_id") ? user.optString("user_id") : net.me();
    }

    /** The user object of a person or a page. */
    static JSONObject owner(Network net, String id) throws Exception {
        JSONObject user = net.user(id);
        if (user != null) return user;
        JSONObject page = net.find("pages", "user_id", id);
        return new JSONObject().put("user_id", id).put("name", page == null ? "" : page.optString("name"))
                .put("avatar", page == null ? null : page.optString("avatar", null));
    }

    static String name(Network net, String id) throws Exception {
        return owner(net, id).optString("name");
    }

    /** A liker, commenter or viewer entry counted once (the screen adds 1 per repeat). */
    static JSONObject one(Network net, String id) throws Exception {
        return owner(net, id).put("count", 1);
    }

    static List<JSONObject> byOwner(Network net, String key, String owner) {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject item : Network.newestFirst(net.list(key))) {
            if (item.optString("owner").equals(owner)) items.add(item);
        }
        return items;
    }

    static List<JSONObject> objects(JSONArray array) throws Exception {
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) items.add(array.getJSONObject(i));
        return items;
    }

    static int count(JSONArray array) {
        return array == null ? 0 : array.length();
    }

    /** Comments with their replies, in order. */
    static List<JSONObject> allComments(JSONArray comments) {
        List<JSONObject> all = new ArrayList<>();
        for (int i = 0; comments != null && i < comments.length(); i++) {
            all.add(comments.optJSONObject(i));
            all.addAll(allComments(comments.optJSONObject(i).optJSONArray("replies")));
        }
        return all;
    }

    static int commentCount(JSONArray comments) {
        return allComments(comments).size();
    }

    /** A post as the post lists show it; a long body is cropped unless full. */
    static JSONObject post(Network net, JSONObject post, boolean crop) throws Exception {
        JSONObject owner = owner(net, post.optString("owner"));
        String body = post.optString("body");
        boolean cropped = crop && body.length() > CROP;
        JSONObject item = new JSONObject().put("id", post.optString("id")).put("owner", owner).put("body", body)
                .put("html", "<b>" + TextUtils.htmlEncode(owner.optString("name")) + "</b><br>"
                        + TextUtils.htmlEncode(cropped ? body.substring(0, CROP) + "…" : body))
                .put("timestamp", Network.time(post)).put("is_cropped", cropped)
                .put("reaction_count", count(post.optJSONArray("reactions")))
                .put("comment_count", commentCount(post.optJSONArray("comments")));
        JSONArray photos = new JSONArray(), videos = new JSONArray();
        JSONArray ids = post.optJSONArray("photo_ids");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject photo = net.find("photos", "photo_id", ids.getString(i));
            if (photo != null) photos.put(photo(net, photo));
        }
        ids = post.optJSONArray("video_ids");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject video = net.find("videos", "video_id", ids.getString(i));
            if (video != null) videos.put(video(video));
        }
        if (photos.length() > 0) item.put("photos", photos);
        if (videos.length() > 0) item.put("videos", videos);
        return item;
    }

    static JSONObject photo(Network net, JSONObject photo) throws Exception {
        return new JSONObject().put("photo_id", photo.optString("photo_id")).put("sd_src", photo.optString("sd_src"))
                .put("hd_src", photo.optString("hd_src", null))
                .put("info", name(net, photo.optString("owner")));
    }

    static JSONObject video(JSONObject video) throws Exception {
        return new JSONObject().put("video_id", video.optString("video_id")).put("thumb", video.optString("thumb"))
                .put("video_url", video.optString("video_url", null));
    }

    /** A comment as CommentAdapter and the "View comments" hand-over read it. */
    static JSONObject comment(Network net, JSONObject c, JSONObject post) throws Exception {
        return new JSONObject().put("id", c.optString("id")).put("user_id", c.optString("user_id"))
                .put("user", owner(net, c.optString("user_id"))).put("timestamp", Network.time(c))
                .put("body", new JSONObject().put("text", c.optString("text")))
                .put("reply_count", count(c.optJSONArray("replies")))
                .put("post_id", post.optString("id")).put("owner", owner(net, post.optString("owner")));
    }
}
