// Stand-in for the Layer SDK (com.layer.sdk), which is not served here: a small working replacement
// that talks over HTTP to the Layer part of the stub server (system property "layer.url").
package com.layer.sdk.query;

/** AND of predicates. */
public class CompoundPredicate extends Predicate {
    public enum Type {
        AND
    }

    private final Predicate[] predicates;

    public CompoundPredicate(Type type, Predicate... predicates) {
        this.predicates = predicates;
    }

    @Override
    public boolean matches(Queryable item) {
        for (Predicate p : predicates) {
            if (!p.matches(item)) return false;
        }
        return true;
    }
}
