/* Stand-in for the UT analytics hit builders: a hit is a plain Map<String,String>. Field keys:
   "page" (page name), "control" (control name), "eventId" (event id); properties go into the same
   map under their own names, so a property named like a field replaces it. */
package com.ut.mini;

import java.util.HashMap;
import java.util.Map;

public class UTHitBuilders {

    public static class UTHitBuilder {
        public static final String FIELD_PAGE = "page";
        public static final String FIELD_CONTROL = "control";
        public static final String FIELD_EVENT_ID = "eventId";

        private final Map<String, String> hit = new HashMap<>();

        /** A null key is ignored; a null value removes the key. */
        public UTHitBuilder setProperty(String key, String value) {
            if (key == null) {
                return this;
            }
            if (value == null) {
                hit.remove(key);
            } else {
                hit.put(key, value);
            }
            return this;
        }

        /** Values are kept as text: callers pass raw maps from Flutter. */
        public UTHitBuilder setProperties(Map<String, String> properties) {
            if (properties != null) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) properties).entrySet()) {
                    setProperty(e.getKey() == null ? null : String.valueOf(e.getKey()),
                            e.getValue() == null ? null : String.valueOf(e.getValue()));
                }
            }
            return this;
        }

        /** A copy of the hit built so far. */
        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }

    /** A click on a control of a page: sets "page" and "control". */
    public static class UTControlHitBuilder extends UTHitBuilder {
        public UTControlHitBuilder(String pageName, String controlName) {
            setProperty(FIELD_PAGE, pageName);
            setProperty(FIELD_CONTROL, controlName);
        }
    }
}
