/* Stand-in for the Aliyun player SDK: a media source given by url, kept as given. */
package com.aliyun.player.source;

public class UrlSource extends SourceBase {
    private String uri;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
