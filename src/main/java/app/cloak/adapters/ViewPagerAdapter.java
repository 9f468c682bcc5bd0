package app.cloak.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.cloak.R;
import app.cloak.model.ImagesModel;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Pages of CustomDialogClass, one image each. Type "insta": feed_image is an image URL.
 * Type "badge": feed_image is the badge's drawable resource id written as a string.
 */
public class ViewPagerAdapter extends PagerAdapter {

    Context ctx;
    ArrayList<ImagesModel> data;
    String type;

    public ViewPagerAdapter(Context ctx, ArrayList<ImagesModel> data, String type) {
        this.ctx = ctx;
        this.type = type;
        // A missing "list" extra gives null; the pager then just has no pages.
        this.data = data != null ? data : new ArrayList<ImagesModel>();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so identity is the match.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = LayoutInflater.from(container.getContext()).inflate(R.layout.pager_item, container, false);
        ImageView img = (ImageView) itemView.findViewById(R.id.img_pager);
        String image = data.get(position).feed_image;

        if (type.equals("badge")) {
            // A value that is not a resource id leaves the page empty.
            try {
                // A value of 0 is taken as no resource and the page stays empty.
                int resId = Integer.parseInt(image);
                if (resId != 0) {
                    img.setImageResource(resId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Picasso throws on an empty path, so an empty URL leaves the page empty.
            if (image != null && !image.equals("")) {
                Picasso.with(ctx).load(image).into(img);
            }
        }

        // The view has to be in the container before it is returned. destroyItem removes this same
        // object.
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
