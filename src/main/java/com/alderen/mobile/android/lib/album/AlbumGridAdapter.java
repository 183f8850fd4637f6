/*
 * Grid adapter that shows a folder's image files and tracks which ones the user has ticked, by
 * absolute path. Binding loads each thumbnail through its own AlbumImageLoader, syncs the tick box
 * and a dark tint with selectedPaths, and wires clicks. A tick adds or removes a path up to
 * maxSelectCount, and a tap on an image reports its position. Both reach the caller through one
 * ImageActionListener. setImages and setSelectedPaths replace content and rebind everything, and
 * releaseLoader stops thumbnail loading.
 */
package com.alderen.mobile.android.lib.album;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alderen.mobile.android.lib.R;
import com.alderen.mobile.android.lib.view.RadioButtonPlus;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 文件夹中图片Grid的Adapter
 */
public class AlbumGridAdapter extends RecyclerView.Adapter<AlbumGridAdapter.ImageViewHolder>{

    private Context context;
    private AlbumImageLoader imageLoader;
    private LayoutInflater inflater;
    /**
     * Holds absolute paths rather than positions, so ticks survive setImages with a different
     * folder and still match when the same file reappears.
     */
    private List<String> selectedPaths = new LinkedList<>();  // 已选择的图片
    private List<File> images = new ArrayList<>();
    private final int maxSelectCount;  // 最大选择数量
    /**
     * When true, no tick boxes are shown and only image taps are reported.
     */
    private final boolean hideSelect;  // 隐藏Checkbox?
    private ImageActionListener listener;
    
    public AlbumGridAdapter(Context context, TextView tv_title, int maxSelectCount, boolean hideSelect) {
        super();
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.maxSelectCount = maxSelectCount;
        this.hideSelect = hideSelect;
        this.imageLoader = new AlbumImageLoader(3, AlbumImageLoader.Type.LIFO);
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    public ImageViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.album_grid_item_layout, null);
        return new ImageViewHolder(view);
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    public void setOnImageActionListener(ImageActionListener listener) {
        this.listener = listener;
    }

    public void bindHolder(final ImageViewHolder holder, final int position) {
        // Shows the placeholder first so a recycled view does not briefly display the previous
        // image while the loader works.
        holder.imageView.setImageResource(R.drawable.ic_picture_load);
        final String path = images.get(position).getAbsolutePath();
        this.imageLoader.loadImage(path, holder.imageView);
        // A recycled view may still carry the tint from an earlier selected image, so the tint is
        // cleared before the state is re-evaluated.
        holder.imageView.setColorFilter(null);  // 复用的ImageView先清除灰化

        // 按下时,图片变成半透明
        holder.imageView.setOnTouchListener(touchListener);
        // 点击选择框切换选中状态(已经选择的图片灰化)
        if (hideSelect) {
            holder.selectBox.setVisibility(View.GONE);
        }
        else {
            holder.selectBox.setVisibility(View.VISIBLE);
            // Tick and tint are rebuilt from selectedPaths on every bind, so the list is the only
            // source of truth for selection.
            if (selectedPaths.contains(path)) {
                holder.selectBox.setChecked(true);
                holder.imageView.setColorFilter(Color.parseColor("#77000000"));
            }
            else {
                holder.selectBox.setChecked(false);
                holder.imageView.setColorFilter(null);
            }
            holder.selectBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ( ! selectedPaths.contains(path)) {
                        // With maxSelectCount 9 and 8 ticked, a tap adds the ninth; once 9 are
                        // ticked, the next new tap goes to the branch below.
                        if (selectedPaths.size() < maxSelectCount) {
                            selectedPaths.add(path);
                            holder.selectBox.setChecked(true);
                            holder.imageView.setColorFilter(Color.parseColor("#77000000"));
                            if (listener != null) {
                                listener.onSelectionChanged(selectedPaths.size());
                            }
                        }
                        else {
                            // The box is forced back to unchecked and a toast shows album_up_to,
                            // the limit, then the singular or plural word, for example "9" plus
                            // album_pictures.
                            holder.selectBox.setChecked(false);
                            holder.imageView.setColorFilter(null);
                            String msg = String.format("%s %s %s", context.getString(R.string.album_up_to), maxSelectCount, maxSelectCount > 1 ? context.getString(R.string.album_pictures) : context.getString(R.string.album_picture));
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                        // Unticking always succeeds regardless of the limit and reports the new,
                        // smaller count.
                        selectedPaths.remove(path);
                        holder.selectBox.setChecked(false);
                        holder.imageView.setColorFilter(null);
                        if (listener != null) {
                            listener.onSelectionChanged(selectedPaths.size());
                        }
                    }
                }
            });
        }
        // 点击图片直接触发listener
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Reports the position this holder was bound with, which indexes the list that
                    // getImage and getImages expose.
                    listener.onImageClick(position);
                }
            }
        });
    }

    /**
     * Shared by all image views: on press the image alpha drops to 136 of 255, about 53 percent
     * opacity, and it returns to 255 on release or cancel.
     */
    private android.view.View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ImageView iv = (ImageView)v;
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    iv.setImageAlpha(136);
                }
                else {
                    iv.setAlpha(136);
                }
                iv.invalidate();
            }
            else if(event.getAction() == MotionEvent.ACTION_UP  || event.getAction() == MotionEvent.ACTION_CANCEL){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    iv.setImageAlpha(255);
                }
                else {
                    iv.setAlpha(255);
                }
                iv.invalidate();
            }
            // Returning false lets the click listener still receive the tap after the alpha
            // change.
            return false;
        }
    };

    /**
     * Replaces the contents of the adapter's own list rather than keeping the caller's list; null
     * leaves the grid empty. Selection is left untouched.
     */
    public void setImages(List<File> images) {
        this.images.clear();
        if (images != null) {
            this.images.addAll(images);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Returns the internal list itself, so changes made by the caller alter which boxes appear
     * ticked on the next bind.
     */
    public List<String> getSelectedPaths() {
        return selectedPaths;
    }

    /**
     * Copies the given paths in and rebinds all rows; null clears the selection.
     */
    public void setSelectedPaths(List<String> paths) {
        this.selectedPaths.clear();
        if (paths != null) {
            this.selectedPaths.addAll(paths);
        }
        this.notifyDataSetChanged();
    }

    public List<File> getImages() {
        return this.images;
    }

    public File getImage(int position) {
        return images.get(position);
    }

    public void releaseLoader() {
        this.imageLoader.release();
    }

    /**
     * Viewholder
     */
    class ImageViewHolder extends RecyclerView.ViewHolder{
        private ImageView imageView;
        private RadioButtonPlus selectBox;
        private View rootView;

        public ImageViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            // findViewById inside view holder item
            this.imageView = (ImageView)this.rootView.findViewById(R.id.album_grid_item_layout_iv_image);
            this.selectBox = (RadioButtonPlus)this.rootView.findViewById(R.id.album_grid_item_layout_rb_select);
        }
    }

    /**
     * 图片点击事件
     */
    public interface ImageActionListener {
        /**
         * 图片的Selection发生改变
         * @param selectCount 实时的已选择的数量
         */
        public void onSelectionChanged(int selectCount);

        /**
         * 点击了图片
         * @param selectedPosition 图片在列表中的位置
         */
        public void onImageClick(int selectedPosition);
    }

    
    
}
