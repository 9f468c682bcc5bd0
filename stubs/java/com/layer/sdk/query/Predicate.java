// Stand-in for the Layer SDK (com.layer.sdk), which is not served here: a small working replacement
// that talks over HTTP to the Layer part of the stub server (system property "layer.url").
package com.layer.sdk.query;

/** property OPERATOR value, evaluated by the client on the objects it loaded. */
public class Predicate {
    public enum Operator {
        EQUAL_TO, NOT_EQUAL_TO
    }

    private final Queryable.Property property;
    private final Operator operator;
    private final Object value;

    public Predicate(Queryable.Property property, Operator operator, Object value) {
        this.property = property;
        this.operator = operator;
        this.value = value;
    }

    /** For CompoundPredicate. */
    protected Predicate() {
        this(null, null, null);
    }

    public boolean matches(Queryable item) {
        Object actual = property.valueIn(item);
        boolean equal = actual == null ? value == null : actual.equals(value);
        return operator == Operator.EQUAL_TO ? equal : !equal;
    }
}
