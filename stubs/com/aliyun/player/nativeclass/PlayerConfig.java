/* Stand-in for the Aliyun player SDK: the player settings the project writes, kept as given. */
package com.aliyun.player.nativeclass;

public class PlayerConfig {
    public boolean mClearFrameWhenStop;
    public int mNetworkRetryCount;
}
