// Stand-in for the game's C++ half (libcocos2dcpp, not rebuilt here): records each nativeCallIn.
package com.alderio.samloc;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Game.class)
public class ShadowGame extends ShadowActivity {

    /**
     * Static, so every Game in the JVM shares it; GameHost.start clears it.
     */
    public static final List<String> calls = new ArrayList<String>();

    @Implementation
    public void nativeCallIn(int ctrl, String str) {
        // For example, nativeCallIn(5, "1") records "5 1".
        calls.add(ctrl + " " + str);
    }
}
