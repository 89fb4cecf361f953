package device.oaid;

import android.content.Context;

/**
 * Stand-in for the device's OAID (advertising id) service, which this machine does not have: it
 * answers no id, so MiitHelper reports "".
 */
public class OaidService {

    public static String getOaid(Context context) {
        return null;
    }
}
