package com.talmetec;

/**
 * Who you liked / who you commented on (types "who_you_liked", "who_you_commented"): the signed-in
 * user's activity log of likes or comments, the people ranked by how often, in FriendFriendAdapter.
 * It is TagActivity's job for other log types: get_activity_log pages, friends merged by user_id
 * and ranked by count, the comments kept for getComments(), which "View comments" reads.
 */
public class Who_You_Liked_Or_Commented_Activity extends TagActivity {
}
