package app.cloak.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One image of a pager or of the home compass: an image URL (or, for badges, a resource id as a
 * string), the name shown with it and the id of what it belongs to.
 */
public class ImagesModel implements Parcelable {

    public String feed_image;
    public String feed_name;
    public String feed_id;

    public ImagesModel() {
    }

    /**
     * Reads must follow the write order in writeToParcel: image, name, id.
     */
    protected ImagesModel(Parcel in) {
        feed_image = in.readString();
        feed_name = in.readString();
        feed_id = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(feed_image);
        dest.writeString(feed_name);
        dest.writeString(feed_id);
    }

    @Override
    public int describeContents() {
        // The object holds no file descriptors.
        return 0;
    }

    public static final Creator<ImagesModel> CREATOR = new Creator<ImagesModel>() {
        @Override
        public ImagesModel createFromParcel(Parcel in) {
            return new ImagesModel(in);
        }

        @Override
        public ImagesModel[] newArray(int size) {
            return new ImagesModel[size];
        }
    };
}
