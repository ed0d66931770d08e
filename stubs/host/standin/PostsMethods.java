package standin;

import java.util.Map;

/**
 * STAND-IN: the stand-in network's page methods for the posts screens.
 */
class PostsMethods {

    static void register(Map<String, Method> methods) {
    }
}
