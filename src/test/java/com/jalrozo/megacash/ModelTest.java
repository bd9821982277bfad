/*
 * Checks how the User and Lottery models read their data. A user built from a server-shaped JSON
 * record takes the root token over the device's login token, keeps both device tokens out of the
 * logs and its string form, and gives null once the country is gone. A lottery counts as valid
 * only when its status is active, in any letter case, and its end date parses in the fixed UTC
 * format and is still ahead. The date test forces a non-UTC device zone and restores it in a
 * finally block.
 */
package com.jalrozo.megacash;

import com.jalrozo.megacash.model.Lottery;
import com.jalrozo.megacash.model.User;
import com.jalrozo.megacash.util.AppUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.TimeZone;
import java.util.stream.Collectors;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    @Before
    public void setUp() {
        Host.server();
    }

    @Test
    public void userFromJsonPrefersTheRootTokenAndGivesNullForAMissingKey() throws Exception {
        // The address is unique per run so repeated runs never collide on the shared server, and
        // the returned record is reused as a realistic user JSON.
        JSONObject json = new JSONObject(Host.server().addUser("model" + System.nanoTime() + "@example.com"));
        json.put("token", "root-token");
        json.getJSONObject("device").put("login_token", "device-token").put("push_token", "push-token");
        assertEquals("root-token", User.fromJson(json).getmToken());
        json.remove("token");
        User user = User.fromJson(json);
        assertEquals("device-token", user.getmToken());
        // Joins every log message with the user's string form, so the check fails if either device
        // token leaks through logging or toString.
        String logged = ShadowLog.getLogs().stream().map(item -> item.msg).collect(Collectors.joining()) + user;
        assertFalse(logged, logged.contains("device-token") || logged.contains("push-token"));
        json.remove("country");
        // A missing country key makes the whole parse give null rather than a partial user.
        assertNull(User.fromJson(json));
    }

    @Test
    public void lotteryIsValidOnlyWhileActiveAndBeforeItsUtcEndDate() {
        TimeZone deviceZone = TimeZone.getDefault();
        // The device zone is moved nine hours from UTC so a parser that used the local zone would
        // be off by 32,400,000 ms.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+09:00"));
        try {
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Now plus 3,600,000 ms, written in UTC, so the end is one hour ahead whatever the
            // device zone.
            String inOneHour = utc.format(new Date(new Date().getTime() + 3600000));
            assertEquals(Instant.parse("2019-01-05T20:00:00Z").toEpochMilli(), AppUtils.parseDate("2019-01-05 20:00:00").getTime());
            assertNull(AppUtils.parseDate("05/01/2019 20:00"));

            // Lowercase status still counts, so the status check ignores case.
            assertTrue(lottery("active", inOneHour).isStillValid());
            assertFalse(lottery("DRAWN", inOneHour).isStillValid());
            assertFalse(lottery("ACTIVE", "2019-01-05 20:00:00").isStillValid());
            // A far-future end in another format still fails, because parseDate gives null for it.
            assertFalse(lottery("ACTIVE", "05/01/2036 20:00").isStillValid());
        } finally {
            // Restoring the zone keeps later tests in the same JVM from seeing the shifted
            // default.
            TimeZone.setDefault(deviceZone);
        }
    }

    private static Lottery lottery(String status, String endDate) {
        Lottery lottery = new Lottery();
        lottery.setStatus(status);
        lottery.setEnd_date(endDate);
        return lottery;
    }
}
