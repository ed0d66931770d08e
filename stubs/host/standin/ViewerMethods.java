package standin;

import java.util.Map;

/**
 * STAND-IN: the stand-in network's page methods for the viewer screens.
 */
class ViewerMethods {

    static void register(Map<String, Method> methods) {
    }
}
