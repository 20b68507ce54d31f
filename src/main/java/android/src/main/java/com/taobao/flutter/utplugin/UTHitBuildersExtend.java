package android.src.main.java.com.taobao.flutter.utplugin;

import com.ut.mini.UTHitBuilders;

/**
 * A custom UT event hit: the event id is the caller's unique key (UtPlugin passes the event
 * label), the page is set through setEventPage, properties and build() come from the base builder.
 */
public class UTHitBuildersExtend extends UTHitBuilders.UTHitBuilder {

    public UTHitBuildersExtend(String uniqueKey) {
        setProperty(FIELD_EVENT_ID, uniqueKey);
    }

    /**
     * Returns this builder, so the page can be chained before the base builder's build().
     */
    public UTHitBuildersExtend setEventPage(String page) {
        setProperty(FIELD_PAGE, page);
        return this;
    }
}
