/*
 * Orders ModelInteraction objects ascending by the natural ordering of their interaction_time_ago
 * values.
 */
package app.cloak.model;

import java.util.Comparator;

public class CustomComparator implements Comparator<ModelInteraction> {
    @Override
    public int compare(ModelInteraction o1, ModelInteraction o2) {
        return o1.interaction_time_ago.compareTo(o2.interaction_time_ago);
    }
}
