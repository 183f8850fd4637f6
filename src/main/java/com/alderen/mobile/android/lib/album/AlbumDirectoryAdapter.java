/*
 * Feeds the folder popup's list. Row 0 is a synthetic "all photos" entry built from totalCount,
 * and each later row maps to directories[position - 1]. Tapping a row records it as selected and
 * rebinds every row so only that row shows the check mark. It then reports the choice to the
 * listener, passing null for the "all photos" row. Cover images go through the adapter's own
 * AlbumImageLoader, which cancelLoading releases.
 */
package com.alderen.mobile.android.lib.album;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alderen.mobile.android.lib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择图片路径时，弹窗中独立出来的RecycleView的Adapter
 */
public class AlbumDirectoryAdapter extends RecyclerView.Adapter<AlbumDirectoryAdapter.DirectoryViewHolder>{
    
    private AlbumImageLoader imageLoader;
    private List<AlbumDirectory> directories = new ArrayList<>();
    private Context context;
    private DirectoryClickListener listener;
    /**
     * Shown only on row 0, because no AlbumDirectory holds the overall count.
     */
    private int totalCount = 0;  // 全部相片的总数，单独拿出来计算
    /**
     * A list position, not a directory index, so 0 means the "all photos" row and n means
     * directories[n - 1].
     */
    private int selectedPosition = 0;  // 默认第一条
    
    public AlbumDirectoryAdapter(Context context, List<AlbumDirectory> directories, int totalCount) {
        this.context = context;
        this.totalCount = totalCount;
        this.imageLoader = new AlbumImageLoader(3, AlbumImageLoader.Type.LIFO);
        // The caller's list is copied into the adapter's own list, so later changes to the
        // caller's list do not show up here.
        if (directories != null) this.directories.addAll(directories);
    }

    @Override
    public int getItemCount() {
        // One extra row for the "all photos" entry ahead of the real directories.
        return directories.size() + 1;
    }

    public DirectoryViewHolder inflateHolder(ViewGroup parent, int viewType){
        View itemView = LayoutInflater.from(context).inflate(R.layout.album_dir_item_layout,parent, false);
        return new DirectoryViewHolder(itemView);
    }

    @Override
    public DirectoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(DirectoryViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    public void setOnDirectoryClickListener(DirectoryClickListener listener) {
        this.listener = listener;
    }

    public void bindHolder(final DirectoryViewHolder holder, final int position){
        try {
            int directoryTotalCount;
            if (position == 0) {
                directoryTotalCount = totalCount;
                holder.nameView.setText(R.string.album_all_photos);
                // The "all photos" row borrows the cover of the first directory in the list.
                final AlbumDirectory directory = directories.get(position);
                this.imageLoader.loadImage(directory.getCoverPath(), holder.coverView);
                // 点击选中全部相片
                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedPosition = position;
                        // Rebinding the whole list is what moves the check mark, since each row's
                        // visibility is decided only in bindHolder.
                        notifyDataSetChanged();
                        if (listener != null) {
                            // A null directory tells the listener that all photos were chosen
                            // rather than one folder.
                            listener.onDirectoryClick(v, null);
                        }
                    }
                });
            }
            else {
                final AlbumDirectory directory = directories.get(position - 1);
                String name = directory.getName();
                // Drops the leading slash that AlbumDirectory keeps in its name, so "/DCIM" is
                // shown as "DCIM".
                holder.nameView.setText(name.substring(1));
                this.imageLoader.loadImage(directory.getCoverPath(), holder.coverView);

                directoryTotalCount = directory.getCount();
                
                // 点击事件
                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedPosition = position;
                        notifyDataSetChanged();
                        if (listener != null) {
                            listener.onDirectoryClick(v, directory);
                        }
                    }
                });
            }
            // 选中的条目显示勾
            if (selectedPosition == position) {
                holder.checkView.setVisibility(View.VISIBLE);
            }
            else {
                holder.checkView.setVisibility(View.GONE);
            }
            // Uses the plural resource only when the count is above 1, so 5 gives "5 " plus
            // album_pictures, while 1 and 0 both use album_picture.
            holder.countView.setText(String.format("%s %s", directoryTotalCount, directoryTotalCount > 1 ? context.getString(R.string.album_pictures) : context.getString(R.string.album_picture)));
            
        } catch (Exception ex) {
        }
    }


    class DirectoryViewHolder extends RecyclerView.ViewHolder {
        private ImageView coverView;
        private TextView nameView;
        private TextView countView;
        private View rootView;
        private View checkView;
        
        public DirectoryViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            // findViewById inside view holder item
            this.coverView = (ImageView)this.rootView.findViewById(R.id.album_dir_item_layout_iv_image);
            this.checkView = this.rootView.findViewById(R.id.album_dir_item_layout_iv_select);
            this.nameView = (TextView)this.rootView.findViewById(R.id.album_dir_item_layout_tv_name);
            this.countView = (TextView)this.rootView.findViewById(R.id.album_dir_item_layout_tv_count);
        }
    }

    /**
     * 选中了目录
     */
    interface DirectoryClickListener {
        public void onDirectoryClick(View view, AlbumDirectory directory);
    }

    /**
     * Stops this adapter's own image loader; the popup calls this through releaseImages.
     */
    public void cancelLoading() {
        this.imageLoader.release();
    }
    
}
