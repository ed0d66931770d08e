package standin;

import java.util.Map;

/**
 * STAND-IN: the stand-in network's page methods for the older screens.
 */
class OlderMethods {

    static void register(Map<String, Method> methods) {
    }
}
