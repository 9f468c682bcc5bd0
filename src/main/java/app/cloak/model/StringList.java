/*
 * An ArrayList of strings whose contains returns true on the first element that equals the
 * argument when case is ignored.
 */
package app.cloak.model;

import java.util.ArrayList;

public class StringList extends ArrayList<String> {
    @Override
    public boolean contains(Object object) {
        boolean result = false;

        String aux = (String) object;

        for (String item : this) {
            if (aux.equalsIgnoreCase(item)) {
                result = true;
                break;
            }
        }
        return result;
    }
}
