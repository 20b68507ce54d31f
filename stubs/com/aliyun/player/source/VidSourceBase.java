/* Stand-in for the Aliyun player SDK: the base of the sources addressed by a VOD video id. */
package com.aliyun.player.source;

public class VidSourceBase extends SourceBase {
}
