// Stand-in for the Layer SDK (com.layer.sdk), which is not served here: a small working replacement
// that talks over HTTP to the Layer part of the stub server (system property "layer.url").
package com.layer.sdk.query;

/** AND / OR of predicates. */
public class CompoundPredicate extends Predicate {
    public enum Type {
        AND, OR
    }

    private final Type type;
    private final Predicate[] predicates;

    public CompoundPredicate(Type type, Predicate... predicates) {
        this.type = type;
        this.predicates = predicates;
    }

    @Override
    public boolean matches(Queryable item) {
        for (Predicate p : predicates) {
            boolean m = p.matches(item);
            if (type == Type.AND && !m) return false;
            if (type == Type.OR && m) return true;
        }
        return type == Type.AND;
    }
}
