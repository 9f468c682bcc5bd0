// Stand-in for the Layer SDK (com.layer.sdk), which is not served here: a small working replacement
// that talks over HTTP to the Layer part of the stub server (system property "layer.url").
package com.layer.sdk.messaging;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** String keys to String values, stored with a conversation by the service. */
public class Metadata {
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public static Metadata newInstance() {
        return new Metadata();
    }

    public Metadata put(String key, String value) {
        values.put(key, value);
        return this;
    }

    /** The value stored under key, or null. */
    public Object get(String key) {
        return values.get(key);
    }

    public Set<String> keySet() {
        return values.keySet();
    }
}
