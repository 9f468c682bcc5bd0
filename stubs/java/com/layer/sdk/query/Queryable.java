// Stand-in for the Layer SDK (com.layer.sdk), which is not served here: a small working replacement
// that talks over HTTP to the Layer part of the stub server (system property "layer.url").
package com.layer.sdk.query;

/** Objects a Query can select (Message). */
public interface Queryable {
    /** A property a Predicate can test. */
    interface Property {
        /** The value of this property on the given object. */
        Object valueIn(Queryable item);
    }
}
