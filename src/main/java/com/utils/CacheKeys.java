package com.utils;

import org.json.JSONObject;

/**
 * Keys of the screens' saved states in the preference store. They all start with "pref__", so the
 * page script can read them too (AppData.getParamMap serves pref__ keys from the store).
 */
public class CacheKeys {

    private static final String PREFIX = "pref__";

    /**
     * A JSONObject gives its user_id, or "" when it has none; null gives ""; anything else gives
     * its toString. A user object and its id therefore give the same key.
     */
    private static String id(Object user) {
        if (user instanceof JSONObject) return ((JSONObject) user).optString("user_id", "");
        return user == null ? "" : user.toString();
    }

    /** One key per screen type and user; user is the user object or its id. */
    public static String profileKey(String type, Object user) {
        // E.g. profileKey("photos", "42") gives "pref__photos__42".
        return PREFIX + type + "__" + id(user);
    }

    public static String postsKey(JSONObject user) {
        // Equal to profileKey("posts", user).
        return PREFIX + "posts__" + id(user);
    }

    public static String chatKey() {
        return PREFIX + "chat_friends";
    }

    public static String friendsUpdateKey() {
        return PREFIX + "friends_update";
    }

    public static String friendshipActivityKey() {
        return PREFIX + "friendship_activity";
    }
}
