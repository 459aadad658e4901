// The start: plays the game's C++ half from a file of callOut lines (-Dcalls=FILE) against
// Game as Android starts it, with the Play billing stand-in bound. Run under Robolectric:
// mvn -q test -Dtest=GameHost -Dcalls=FILE
package com.alderio.samloc;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.android.vending.billing.InAppBillingService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Robolectric runs Game and the Android framework it uses on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class GameHost {

    /**
     * Registers the billing binder for the same bind intent InAppHelper.onCreate sends, so that
     * bind connects to it. This must precede setup(), which runs Game through create, start and
     * resume. Recorded calls are cleared first because the list is static and shared between runs.
     */
    static Game start(IBinder billing) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "InAppBillingService"), billing);
        ShadowGame.calls.clear();
        return Robolectric.buildActivity(Game.class).setup().get();
    }

    /**
     * Builds the JSON that callOut takes; for example, call(5, "x") sends
     * {"functionName":5,"params":["x"]}.
     */
    static void call(int functionName, String... params) {
        Game.callOut("{\"functionName\":" + functionName + ",\"params\":" + new JSONArray(Arrays.asList(params)) + "}");
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Game game = start(new InAppBillingService());
        // Each non-blank line goes to callOut as is. Its native calls and started activities are
        // then printed and drained before the next line, since getNextStartedActivity removes each
        // intent it returns.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            Game.callOut(line);
            for (String call : ShadowGame.calls) {
                System.out.println("nativeCallIn " + call);
            }
            ShadowGame.calls.clear();
            for (Intent started; (started = shadowOf(game).getNextStartedActivity()) != null; ) {
                System.out.println("started " + started);
            }
        }
    }
}
