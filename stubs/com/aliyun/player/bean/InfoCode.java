/* Stand-in for the Aliyun player SDK: the info codes the project handles. */
package com.aliyun.player.bean;

public enum InfoCode {
    AutoPlayStart,
    BufferedPosition,
    CurrentPosition
}
