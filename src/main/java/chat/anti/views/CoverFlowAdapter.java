/*
 * Supplies the accessory images of a Gallery picker: getCount and getItem expose the list as
 * given, and getView reuses or creates a square ImageView of itemSize pixels per side and fills it
 * with the raw-resource bitmap named after the accessory's slot and id.
 */
package chat.anti.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import chat.anti.helpers.BitmapLoader;
import chat.anti.model.Accessory;

import java.util.List;

/**
 * One square image per accessory, loaded from the raw resource "slot_id" (e.g. acc_hat_3).
 */
public class CoverFlowAdapter extends BaseAdapter {

    private List<Accessory> accessories;
    private int itemSize;
    private Context context;

    public CoverFlowAdapter(List<Accessory> accessories, int itemSize, Context context) {
        this.accessories = accessories;
        this.itemSize = itemSize;
        this.context = context;
    }

    @Override
    public int getCount() {
        return accessories.size();
    }

    @Override
    public Object getItem(int position) {
        return accessories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids stay valid only while the list keeps its order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast assumes any recycled view is an ImageView made by this adapter.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(context);
            imageView.setLayoutParams(new Gallery.LayoutParams(itemSize, itemSize));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        Accessory accessory = accessories.get(position);
        // The name is slot + "_" + id, so slot "acc_hat" with id "3" loads "acc_hat_3", while the
        // id "none" loads "acc_nothing" whatever its slot.
        imageView.setImageBitmap(BitmapLoader.loadRawBitmap("none".equals(accessory.getId()) ? "acc_nothing" : accessory.getSlot() + "_" + accessory.getId(), context, 1.0f));
        return imageView;
    }
}
