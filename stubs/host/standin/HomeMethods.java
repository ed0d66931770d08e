package standin;

import java.util.Map;

/**
 * STAND-IN: the stand-in network's page methods for the home screens.
 */
class HomeMethods {

    static void register(Map<String, Method> methods) {
    }
}
