/*
 * Holds public fields and has no methods, so callers assign and read them directly. Every field is
 * a String except jsonArray, and all start as null.
 */
package app.cloak.model;

import org.json.JSONArray;

public class ModelFollow {
    public String avatar_url;
    public String id;
    public String date;
    public String follower_id;
    public String following_id;
    public String is_followed;
    public String caption;
    public String username;
    public String followers_count;
    public String name;

    public JSONArray jsonArray;

    public String status;
    public String set_status;
}
