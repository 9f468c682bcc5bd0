// Stand-in for the Layer SDK (com.layer.sdk), which is not served here: a small working replacement
// that talks over HTTP to the Layer part of the stub server (system property "layer.url").
package com.layer.sdk.query;

/** property OPERATOR value, evaluated by the client on the objects it loaded. */
public class Predicate {
    public enum Operator {
        EQUAL_TO
    }

    private final Queryable.Property property;
    private final Object value;

    /**
     * The operator is ignored, so this always tests equality, unlike Layer.
     */
    public Predicate(Queryable.Property property, Operator operator, Object value) {
        this.property = property;
        this.value = value;
    }

    /** For CompoundPredicate. */
    protected Predicate() {
        this(null, null, null);
    }

    public boolean matches(Queryable item) {
        Object actual = property.valueIn(item);
        return actual == null ? value == null : actual.equals(value);
    }
}
