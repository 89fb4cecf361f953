package com.oblalio.core.common.bean;

import com.oblalio.core.utils.TimeUtil;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Public parameters and the sign of every platform request. The sign is the MD5 of the sorted
 * "key=value&" pairs, leaving out sign, extra and null values, followed by "key=" and the app key.
 */
public class ServiceInfo {

    public static Map<String, Object> getServerPublicParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("app_id", SdkInfo.getInstance().getAppId());
        params.put("ad_id", SdkInfo.getInstance().getUnionChannel());
        params.put("time", TimeUtil.unixTimeString());
        params.put("os", "1");
        return params;
    }

    public static String getSign(Map<String, Object> params) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Object> entry : new TreeMap<>(params).entrySet()) {
            if (entry.getValue() != null && !entry.getKey().equals("sign") && !entry.getKey().equals("extra")) {
                text.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            }
        }
        text.append("key=").append(SdkInfo.getInstance().getAppKey());
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Map<String, Object> putSign(Map<String, Object> params) {
        params.put("sign", getSign(params));
        return params;
    }

    /**
     * Signs params and adds the device's extra data when params has none.
     */
    public static Map<String, Object> putSignAndExtraData(Map<String, Object> params) {
        if (!params.containsKey("extra")) {
            params.put("extra", DeviceInfo.getInstance().getExtraData());
        }
        return putSign(params);
    }
}
