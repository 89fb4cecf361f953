/*
 * Keeps a set of pending payment order ids and polls the server about each one until it is paid or
 * closed. The set is loaded lazily from preferences under "old_order" and rewritten as JSON after
 * every change. setOrder adds an id. upOldOrder queues one check message per id on a main-looper
 * handler, and that handler posts the check request. A "payed" reply reports through
 * SDKUserInfo.updateToSDK, which drops the order. A "doing" reply re-queues the same request after
 * the server's delay, and a "close" reply drops the order. The public methods synchronize on the
 * class, so they share the set one at a time.
 */
package com.oblalio.core.status;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;
import com.oblalio.core.UnionApplication;
import com.oblalio.core.common.bean.ServiceInfo;
import com.oblalio.core.server.pay.PayManager;
import com.oblalio.core.utils.GsonUtil;
import com.oblalio.core.utils.HttpUtil;
import com.oblalio.core.utils.PreferenceUtil;
import com.oblalio.core.utils.log.JLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PayOrderInfo {
    /**
     * Stays null until checkOrderSet first runs; every later add or remove is mirrored to
     * preferences.
     */
    private static HashSet<String> oldOrderSet;
    /**
     * Message code for a pending check; upOldOrder clears any queued or delayed ones by this code.
     */
    private static int MSG_CHECK_ORDER = 0x2001;
    private static Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            // The request map built in upOldOrder, reused unchanged for each delayed re-check.
            final Map<String, Object> data = (Map<String, Object>) msg.obj;
            if (what == MSG_CHECK_ORDER){
                JLog.v("check_pay", data);
                HttpUtil.getInstance().post("https://api.gameplatform.example/payapi/check_order?v=3", data, new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        JLog.v("check_pay", call.toString());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String resp = response.body().string();
                        JLog.v("check_pay", resp);
                        try {
                            // 解析被包装的数据
                            JSONObject jsonObject = new JSONObject(resp);
                            // The payload arrives under "data" and is parsed as a second JSON
                            // object.
                            String strData = jsonObject.getString("data");
                            JSONObject jsonObjectData = new JSONObject(strData);
                            String status = jsonObjectData.getString("status");
                            // A reply other than 200 is ignored and the order is not re-queued.
                            if (response.code() == 200){
                                if (status.equals("payed")){
                                    String orderNo = jsonObjectData.getString("order_no");
                                    int total_fee = jsonObjectData.getInt("total_fee");
                                    JLog.v("check_pay", "success");
                                    // updateToSDK also removes this order from the pending set, so
                                    // it is not polled again.
                                    SDKUserInfo.updateToSDK("pay",orderNo,total_fee,"");
                                }else if (status.equals("doing")){
                                    // next_time is in seconds; a value of 5 re-queues the same
                                    // request 5000 ms later.
                                    long time = jsonObjectData.getLong("next_time");
                                    JLog.v("check_pay", "paying:"+time);
                                    // A fresh Message is needed because the handled one is
                                    // recycled once handleMessage returns.
                                    Message message=Message.obtain();
                                    message.what =what;
                                    message.obj = data;
                                    handler.sendMessageDelayed(message, time*1000);
                                }else if (status.equals("close")){
                                    JLog.v("check_pay", "faild");
                                    // A closed order leaves the set and preferences, so the next
                                    // upOldOrder skips it.
                                    PayOrderInfo.removeOrder(jsonObjectData.getString("order_no"));
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Loads the set once; a missing or empty preference starts an empty set, and callers catch any
     * exception raised while parsing.
     */
    private static synchronized void checkOrderSet(Context context) throws Exception {
        if (oldOrderSet==null){
            String orderJson = PreferenceUtil.getString(context, "old_order");
            if (orderJson !=null && !orderJson.equals("")){
                oldOrderSet = GsonUtil.getJsonObject(orderJson, HashSet.class);
            }else{
                oldOrderSet = new HashSet<>();
            }
        }
    }



    public static synchronized void upOldOrder(Context context, String token) {
        try {
            checkOrderSet(context);
            // Loops over a snapshot, so check replies that remove orders do not change the set
            // being iterated.
            HashSet<String> oldOrders = (HashSet<String>) oldOrderSet.clone();
            PayManager.getInstance().removePay();
            // Clears checks that are already queued, including delayed re-checks, before queuing
            // exactly one per stored order.
            handler.removeMessages(MSG_CHECK_ORDER);
            for (String s:oldOrders) {
                Message message = Message.obtain();
                message.what = MSG_CHECK_ORDER;
                // Each order gets its own parameter map with the token; the signature is computed
                // before "extra" is added.
                Map<String, Object> data = ServiceInfo.getServerPublicParams();
                data.put("access_token",token);
                data.put("sign",ServiceInfo.getSign(data));
                HashMap<String, Object> extra = new HashMap<>();
                // The stored order id travels as out_trade_no inside extra.
                extra.put("out_trade_no",s);
                data.put("extra",extra);
                message.obj = data;
                handler.sendMessage(message);
            }
        }catch (Exception e){

        }
    }

    public static synchronized void setOrder(Context context, String orderId) {
        try {
            checkOrderSet(context);
            // Adding an id twice leaves the set unchanged; the whole set is then written back as a
            // JSON array.
            oldOrderSet.add(orderId);
            PreferenceUtil.putString(context, "old_order",new Gson().toJson(oldOrderSet));
        }catch (Exception e){

        }
    }

    /**
     * Uses the application context because the check callback and updateToSDK have none to pass.
     */
    public static synchronized void removeOrder(String orderId) {
        try{
            checkOrderSet(UnionApplication.getContext());
            oldOrderSet.remove(orderId);
            PreferenceUtil.putString(UnionApplication.getContext(),"old_order",new Gson().toJson(oldOrderSet));

        }catch (Exception e){

        }

    }
    public static synchronized boolean inOldOrder(String orderId){
        // An empty id is never pending, so the stored set is not consulted.
        if (orderId.equals("")){
            return false;
        }
        try {
            checkOrderSet(UnionApplication.getContext());
        }catch (Exception e){

        }
        return oldOrderSet.contains(orderId);
    }
}
