/*
 * Holds only public fields and has no methods. Every field is a String and starts as null until a
 * caller assigns it, so code reading this object has to handle null for any field left unset.
 * Count-like values such as likes, commentcount and total_spreads are stored as text, so they must
 * be parsed before any arithmetic.
 */
package app.cloak.model;

public class ModelInteraction {
    public String interaction_time_ago;
    public String interaction_user_status;
    public String interaction_user_caption;
    public String set_status;
    public String type;
    public String id;
    public  String likes;
    public String location;
    public String caption;
    public String user_avatar_url;
    public String last_time;
    public String commentcount;
    public String category;
    public String user_name;
    public String user_username;
    public String interaction_type;
    public String header_date;
    public String view_type;
    public String content;
    public String spreads;
    public String nomineename;
    public String interaction_user_avatar_url;
    public String interaction_user_username;

    public String interaction_user_id;

    public String interaction_user_is_followed;
    public String interaction_user_name;
    public String liked;
    public  String background_color;
    public  String user_is_followed;
    public String user_status;
    public String time_ago;
    public String user_caption;
    public String  total_spreads;



}
