/*
 * Callbacks through which requests and downloads report their start, parsed JSON result or numeric
 * failure.
 */
package app.notify;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据接口响应回调接口
 */
public interface ResponseListener {
    void onStart();

    void onSuccess(JSONObject response) throws JSONException;

    void onFailure(int code, String message);
}
