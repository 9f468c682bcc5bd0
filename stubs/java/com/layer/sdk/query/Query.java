// Stand-in for the Layer SDK (com.layer.sdk), which is not served here: a small working replacement
// that talks over HTTP to the Layer part of the stub server (system property "layer.url").
package com.layer.sdk.query;

/** Selects objects of one class by a predicate; run with LayerClient.executeQuery. */
public class Query<T extends Queryable> {
    public enum ResultType {
        COUNT
    }

    private final Class<T> queryClass;
    private final Predicate predicate;

    private Query(Class<T> queryClass, Predicate predicate) {
        this.queryClass = queryClass;
        this.predicate = predicate;
    }

    public static <T extends Queryable> Builder<T> builder(Class<T> queryClass) {
        return new Builder<T>(queryClass);
    }

    public Class<T> getQueryClass() {
        return queryClass;
    }

    /** The predicate, or null for all objects. */
    public Predicate getPredicate() {
        return predicate;
    }

    public static class Builder<T extends Queryable> {
        private final Class<T> queryClass;
        private Predicate predicate;

        Builder(Class<T> queryClass) {
            this.queryClass = queryClass;
        }

        public Builder<T> predicate(Predicate predicate) {
            this.predicate = predicate;
            return this;
        }

        public Query<T> build() {
            return new Query<T>(queryClass, predicate);
        }
    }
}
