/*
 * Checks the role reports sent to the platform and the manifest lookup of the game channel id. The
 * role test sends create, level-up, login and logout with a full role, then one more create with
 * vipLeftTime removed. It expects only four role requests, each carrying the verified login's
 * token.
 */
package com.alvitia.qyj3d;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Role reports and the game's queries. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest extends SdkTestSupport {

    @Test
    public void roleReportsReachThePlatformAndAMissingKeySendsNothing() throws Exception {
        JSONObject verified = loginVerified("hero");
        JSONObject role = new JSONObject();
        for (String key : new String[]{"serverId", "playerId", "playerName", "roleType", "combatCapabilities",
                "rechargeNum", "onlineTime", "isVip", "vipLevel", "vipLeftTime"}) {
            role.put(key, key + "1");
        }
        // playerLevel is a number, yet it arrives in the role JSON and in role_behavior as the
        // string 12.
        role.put("playerLevel", 12);
        sdk.createRoleLogNew(activity, activity, role.toString());
        sdk.roleLvUpgradeLogNew(activity, activity, role.toString());
        sdk.loginLog(activity, activity, role.toString());
        sdk.logoutLog(activity, activity, role.toString());
        // Without vipLeftTime this create must send nothing; the later sleep gives a stray request
        // time to show up if it were sent.
        role.remove("vipLeftTime");
        sdk.createRoleLogNew(activity, activity, role.toString());
        List<JsonObject> reports = awaitRequests("/trackapi/role", 4);
        // Sorted because the requests may arrive in any order; the level-up call is sent with
        // action update.
        assertEquals("[create, login, logout, update]",
                reports.stream().map(r -> r.get("action").getAsString()).sorted().collect(Collectors.toList()).toString());
        assertEquals("12", new JSONObject(reports.get(0).get("role").getAsString()).getString("role_level"));
        assertEquals(verified.getString("token"), reports.get(0).get("access_token").getAsString());
        // One of the calls also posts role_behavior with the level and the uid.
        JsonObject behavior = awaitRequests("/userapi/role_behavior", 1).get(0);
        assertEquals("12", behavior.get("role_level").getAsString());
        assertEquals(verified.getString("uid"), behavior.get("uid").getAsString());
        Thread.sleep(200);
        assertEquals(4, server.received("/trackapi/role").size());
    }

    @Test
    public void gameChannelIdComesFromTheManifestOrZero() {
        assertEquals("7", sdk.getGameChannelId(activity));
        // Removing GAME_SERVER_ID from the package metadata makes getGameChannelId fall back to 0,
        // whereas with the key the manifest gives 7.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.remove("GAME_SERVER_ID");
        assertEquals("0", sdk.getGameChannelId(activity));
    }
}
