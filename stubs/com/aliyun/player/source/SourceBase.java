/* Stand-in for the Aliyun player SDK: the base of the media sources, keeping the title. */
package com.aliyun.player.source;

public class SourceBase {
    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
