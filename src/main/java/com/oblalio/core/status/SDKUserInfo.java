/*
 * Holds static user and payment values and reports user events such as login, pay and register to
 * the platform tracking endpoint. updateToSDK first removes a reported order from PayOrderInfo's
 * pending set, then posts the event with the public parameters, the access token, a signature and
 * device extras.
 */
package com.oblalio.core.status;

import com.oblalio.core.common.bean.DeviceInfo;
import com.oblalio.core.common.bean.ServiceInfo;
import com.oblalio.core.common.bean.UnionUserInfo;
import com.oblalio.core.usercenter.UserManager;
import com.oblalio.core.utils.HttpUtil;
import com.oblalio.core.utils.LogUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 类的描述：用户的一些数据+回调应用的接口
 */

public class SDKUserInfo {

    public static String userId;
    /**
     * Amount the user recharged.
     */
    public static int payCoin;//相关用户充值的数值
    /**
     * Exchange rate used by the game; defaults to 1.0.
     */
    public static double gameRate=1.0;//游戏汇率
    public static String payUrl="https://sdkh5.gameplatform.example/pay/";

    /**
     * 通知其他SDK上传数据
     *
     * @param action
     * @param order  可以是订单id 可以是注册回传的用户id
     */
    private static void otherSDKUp(String action, String order) {

        // With no user or no token, an empty string is sent as access_token.
        UnionUserInfo unionUserInfo = UserManager.getInstance().getUserInfo();
        // 获取平台服务器公共参数
        Map<String, Object> serverPublicData = ServiceInfo.getServerPublicParams();
        // 添加特殊参数
        serverPublicData.put("access_token", unionUserInfo == null ? "" : (unionUserInfo.getAccess_token() == null ? "" : unionUserInfo.getAccess_token()));
        // 生成加密串 添加至集合
        serverPublicData = ServiceInfo.putSign(serverPublicData);
        // 获取额外参数
        HashMap<String, Object> extraData = DeviceInfo.getInstance().getExtraData();
        // os_type is fixed at 1; the sdk and other_sdk_version fields go out as empty strings.
        extraData.put("os_type", 1);
        extraData.put("sdk", "");
        extraData.put("other_sdk_version", "");
        extraData.put("action", action);
        // Carries an order number for pay, or a user id for register.
        extraData.put("order_no", order);
        serverPublicData.put("extra", extraData);
        // 发送HTTP请求到服务器
        HttpUtil.getInstance().post("https://api.gameplatform.example/trackapi/othersdk", serverPublicData, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.w(e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LogUtil.d("response = " + response.toString());
                // The reply body is read only to log it; it changes no state.
                LogUtil.d("server response message : " + response.body().string());

            }
        });
    }

    /**
     * @param action    参数：login 登陆用户 pay充值 register注册用户
     * @param order     pay的时候传订单参数
     * @param total_fee 支付的rmb
     * @param user_id   用户id
     */
    public static void updateToSDK(String action, String order, int total_fee, String user_id)  {

        // A paid order that is still pending is removed so upOldOrder stops polling it; an empty
        // order string is never pending.
        if (PayOrderInfo.inOldOrder(order)){
            PayOrderInfo.removeOrder(order);
        }
        otherSDKUp(action, order);
    }

}
