/* Stand-in for the UT analytics tracker: keeps what it is sent (pages appeared and disappeared,
   page properties, sent hits) so that a test can read it back. Nothing is uploaded. */
package com.ut.mini;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UTTracker {
    private final List<Object> appearedPages = new ArrayList<>();
    private final List<String> appearedPageNames = new ArrayList<>();
    private final List<Object> disappearedPages = new ArrayList<>();
    private final Map<Object, Map<String, String>> pageProperties = new HashMap<>();
    private final List<Map<String, String>> sentHits = new ArrayList<>();

    UTTracker() {
    }

    /** page is an Activity or a page id; pageName is kept at the same index. */
    public synchronized void pageAppear(Object page, String pageName) {
        appearedPages.add(page);
        appearedPageNames.add(pageName);
    }

    public synchronized void pageDisAppear(Object page) {
        disappearedPages.add(page);
    }

    /** Merges the properties into the ones already kept for the page; values are kept as text. */
    public synchronized void updatePageProperties(Object page, Map<String, String> properties) {
        if (properties == null) {
            return;
        }
        Map<String, String> kept = pageProperties.get(page);
        if (kept == null) {
            kept = new HashMap<>();
            pageProperties.put(page, kept);
        }
        // Callers pass raw maps from Flutter, so values may be numbers or booleans.
        for (Map.Entry<?, ?> e : ((Map<?, ?>) properties).entrySet()) {
            if (e.getKey() != null) {
                kept.put(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
            }
        }
    }

    public synchronized void send(Map<String, String> hit) {
        sentHits.add(hit == null ? null : new HashMap<>(hit));
    }

    // Readbacks for tests (copies).

    public synchronized List<Object> getAppearedPages() {
        return new ArrayList<>(appearedPages);
    }

    public synchronized List<String> getAppearedPageNames() {
        return new ArrayList<>(appearedPageNames);
    }

    public synchronized List<Object> getDisappearedPages() {
        return new ArrayList<>(disappearedPages);
    }

    /** The properties kept for a page, or null when none were given. */
    public synchronized Map<String, String> getPageProperties(Object page) {
        Map<String, String> kept = pageProperties.get(page);
        return kept == null ? null : new HashMap<>(kept);
    }

    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<>(sentHits);
    }
}
