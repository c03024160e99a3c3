/*
 * Feeds an adapter view one image per device style, taking the count and each preview resource
 * from DeviceImages by position. getView reuses a recycled view when one is offered and builds a
 * new ImageView only otherwise.
 */
package com.solbevia.remoteplus.android.laf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.solbevia.remoteplus.android.DeviceImages;

/**
 * Utility class to adapt the images.
 */
public class ImageAdapter extends BaseAdapter {

    private Context context;
    
    public ImageAdapter(Context context) {
        this.context = context;
    }
    
    @Override
    public int getCount() {
        // The item count is taken from DeviceImages.getStyleCount(). Positions 0 to count-1 go to
        // getPreviewImage.
        return DeviceImages.getStyleCount();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        
        // The cast to ImageView holds because a recycled view is one this adapter built. The scale
        // type set at creation stays on recycled views, so it is not set again.
        if (convertView == null) {
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        } else {
            imageView = (ImageView) convertView;
        }
        
        imageView.setImageResource(DeviceImages.getPreviewImage(position));
        return imageView;
    }
}
