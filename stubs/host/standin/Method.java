package standin;

import org.json.JSONObject;

/**
 * STAND-IN: one page-script method of the stand-in network (method_input), computing its reply
 * from the network's data and the request's parameters.
 */
public interface Method {
    void answer(Network net, JSONObject params, Reply reply) throws Exception;
}
