/*
 * Mutable record of public String fields plus an ImagesModel list; only liked and likes have
 * getters and setters, and every other field is read and written directly.
 */
package app.cloak.model;

import java.util.ArrayList;

public class FeedbackModel {

    public String id, name, username, caption, content, type, latitude, longitude,
            is_followed,
            user_is_followed, user_name, user_username, user_caption, user_avatar_url, time_ago,
            nomineename, liked, location, likes, miles, image_height, image_width,
            user_status, viewtype, spreads, count, category, color_category, background_color,
            followers_count, commentcount, prv_pub_type, passcode, set_status, caption_user, posts, owner;

    public String following, followers;

    public String avatar_url, cover_url;

    /**
     * Starts as an empty list, so callers can add members without a null check.
     */
    public ArrayList<ImagesModel> members = new ArrayList<>();


    public String getLiked() {
        return liked;
    }

    /**
     * Stores the value as given, without checking its form.
     */
    public void setLiked(String liked) {

        this.liked = liked;
    }

    public String getLikes() {
        return likes;
    }

    public void setLikes(String likes) {
        this.likes = likes;
    }

}
