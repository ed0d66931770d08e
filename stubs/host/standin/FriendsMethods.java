package standin;

import java.util.Map;

/**
 * STAND-IN: the stand-in network's page methods for the friends screens.
 */
class FriendsMethods {

    static void register(Map<String, Method> methods) {
    }
}
