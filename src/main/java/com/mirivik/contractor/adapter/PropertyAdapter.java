/*
 * Lists PropertyModels, each with a house thumbnail, address, inspection deadline and an optional
 * notification marker. Thumbnails come from the shared image loader, cached in memory and on disk.
 * One house placeholder is shown while loading, for an empty URL and on failure. The list can be
 * given at construction or replaced later through setProperties.
 */
package com.mirivik.contractor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirivik.contractor.R;
import com.mirivik.contractor.application.ContractorApplication;
import com.mirivik.contractor.model.PropertyModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 房产列表显示
 */
public class PropertyAdapter extends BaseAdapter {
    /**
     * Points at the process-wide ImageLoader singleton, so every instance shares one loader and
     * its caches.
     */
    public ImageLoader imageLoader;
    private LayoutInflater inflater;
    private List<PropertyModel> properties;
    private DisplayImageOptions displayOptions;

    public PropertyAdapter(Context context) {

        this.inflater = LayoutInflater.from(context);
        this.imageLoader = ImageLoader.getInstance();
        // The application's image headers go to the downloader as its extra for every thumbnail
        // request made with these options.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.house_small)
                .showImageForEmptyUri(R.mipmap.house_small)
                .showImageOnFail(R.mipmap.house_small)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .extraForDownloader(ContractorApplication.getInstance().getImageHeaders())
                .considerExifParams(true)
                .build();
    }

    public PropertyAdapter(Context context, List<PropertyModel> properties) {
        // Runs the one-argument constructor first, so the inflater, loader and options exist
        // before the list is set.
        this(context);
        this.setProperties(properties);
    }

    public List<PropertyModel> getProperties() {
        return properties;
    }

    /**
     * A null argument is ignored and the previous list is kept. The method does not refresh the
     * view, so the caller must call notifyDataSetChanged for a new list to appear.
     */
    public void setProperties(List<PropertyModel> properties) {
        if (properties != null) {
            this.properties = properties;
        }
    }

    @Override
    public int getCount() {
        return properties == null ? 0 : properties.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null only when no list has been set; an out-of-range position still throws.
        return properties == null ? null : properties.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PropertyViewHolder holder = null;
        // Holder pattern: lookups run once per inflated row, and the holder is read back from the
        // tag on reuse.
        if (convertView == null) {
            holder = new PropertyViewHolder();

            convertView = inflater.inflate(R.layout.adapter_property, null);
            holder.houseImage = (ImageView) convertView.findViewById(R.id.iv_property_house);
            holder.addressText = (TextView) convertView.findViewById(R.id.tv_property_address);
            holder.deadlineViewText = (TextView) convertView.findViewById(R.id.tv_property_deadline_view);
            holder.deadlineText = (TextView) convertView.findViewById(R.id.tv_property_deadline);
            holder.notifyLayout = (RelativeLayout) convertView.findViewById(R.id.rl_notify);
            convertView.setTag(holder);
        } else {
            holder = (PropertyViewHolder) convertView.getTag();
        }

        PropertyModel property = properties.get(position);
        // Runs on every bind, so a recycled row's image view is handed the new row's URL each
        // time.
        imageLoader.displayImage(property.getImageUrl(), holder.houseImage, displayOptions);
        holder.addressText.setText(property.getPropertyAddress());
        holder.deadlineText.setText(property.getInspectionDeadline());
        // The marker is shown only when getNotify() is true and removed otherwise, so recycled
        // rows do not keep it.
        holder.notifyLayout.setVisibility(property.getNotify() ? View.VISIBLE : View.GONE);
        return convertView;
    }

    /**
     * Caches one property row's subviews, filled once when the row is inflated.
     */
    public static class PropertyViewHolder {
        ImageView houseImage;
        TextView addressText;
        TextView deadlineViewText;
        TextView deadlineText;
        RelativeLayout notifyLayout;
    }

}
