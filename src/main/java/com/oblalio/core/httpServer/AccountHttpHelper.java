/*
 * Posts to the platform host through HttpUtil and turns each answer into exactly one callback call
 * on the main thread. Network errors, a non-zero code and unparsable bodies all become onFailure
 * with a message; code 0 becomes onSuccess with data. Callers sign params first, since post sends
 * the map as given.
 */
package com.oblalio.core.httpServer;

import android.os.Handler;
import android.os.Looper;

import com.oblalio.core.common.bean.InitInfoBean;
import com.oblalio.core.interfaces.UnionCallBack;
import com.oblalio.core.utils.GsonUtil;
import com.oblalio.core.utils.HttpUtil;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Sends platform requests and unwraps the answer {"code":0,"msg":"","data":{...}}: code 0 hands
 * data on (as a JSONObject or parsed into the given type), any other code its msg. Results are
 * delivered on the main thread.
 */
public class AccountHttpHelper {
    private static final String HOST = "https://api.gameplatform.example";
    private static final AccountHttpHelper INSTANCE = new AccountHttpHelper();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static AccountHttpHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Sends params unchanged: no public params or sign are added here.
     */
    public void activate(Map<String, Object> params, UnionCallBack<InitInfoBean> callBack) {
        post("/trackapi/active", params, InitInfoBean.class, callBack);
    }

    @SuppressWarnings("unchecked")
    public <T> void post(String path, Map<String, Object> params, final Class<T> type, final UnionCallBack<T> callBack) {
        // OkHttp calls back on its own worker thread, so every outcome goes through deliver to
        // reach the main thread.
        HttpUtil.getInstance().post(HOST + path, params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(callBack, null, "网络异常：" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject body = new JSONObject(response.body().string());
                    // A missing code counts as -1, so only an explicit 0 succeeds.
                    if (body.optInt("code", -1) != 0) {
                        deliver(callBack, null, body.optString("msg", "请求失败"));
                        return;
                    }
                    JSONObject data = body.optJSONObject("data");
                    // A missing data object is treated as {}; with RealNameBean, {"code":0} yields
                    // a bean whose two flags are both false.
                    if (data == null) {
                        data = new JSONObject();
                    }
                    // The cast holds because type is JSONObject.class on that branch; any other
                    // type is filled by Gson.
                    deliver(callBack, type == JSONObject.class ? (T) data : GsonUtil.getJsonObject(data.toString(), type), null);
                } catch (Exception e) {
                    // JSON and Gson parse errors end here; exceptions thrown inside the callbacks
                    // do not, since deliver only posts them.
                    deliver(callBack, null, "数据异常：" + e.getMessage());
                }
            }
        });
    }

    private <T> void deliver(final UnionCallBack<T> callBack, final T data, final String error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A null error selects success, so every failure path passes a non-null message.
                if (error == null) {
                    callBack.onSuccess(data);
                } else {
                    callBack.onFailure(error);
                }
            }
        });
    }
}
