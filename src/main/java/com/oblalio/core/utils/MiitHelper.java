package com.oblalio.core.utils;

import android.content.Context;

import device.oaid.OaidService;

/**
 * Asks the device's OAID service for its advertising id and hands it on; "" when it has none.
 */
public class MiitHelper {
    private final AppIdsUpdater listener;

    public MiitHelper(AppIdsUpdater listener) {
        this.listener = listener;
    }

    public void getDeviceIds(Context context) {
        String oaid = OaidService.getOaid(context);
        listener.OnIdsAvalid(oaid == null ? "" : oaid);
    }

    public interface AppIdsUpdater {
        void OnIdsAvalid(String oaid);
    }
}
