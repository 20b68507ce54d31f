/* Stand-in for the Aliyun player SDK: creates the stand-in players and keeps the last one so that a
 * test can reach the player the project created. */
package com.aliyun.player;

import android.content.Context;

public class AliPlayerFactory {
    private static AliPlayer last;

    public static AliPlayer createAliPlayer(Context context) {
        last = new AliPlayer();
        return last;
    }

    /** The player made by the latest createAliPlayer, or null before the first one (for tests). */
    public static AliPlayer lastCreated() {
        return last;
    }
}
