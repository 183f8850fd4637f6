/*
 * Renders settings rows from maps, each giving an icon resource and a display name. Two rows are
 * found by comparing their name with string resources. Those two show a toggle icon whose selected
 * state comes from stored preferences, and every other row shows a done icon instead.
 */
package com.mirivik.contractor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirivik.contractor.R;
import com.mirivik.contractor.sync.PrefsUtils;

import java.util.List;
import java.util.Map;

public class ProfileAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Each map must hold an int resource id under icon and a String under profile_item_name;
     * getView casts both without checks.
     */
    private List<Map<String, Object>> items;
    private Context context;

    public ProfileAdapter(Context context, List<Map<String, Object>> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.context = context;
    }

    public Map<String, Object> getItemMap(int position) {
        // Returns null only when no list was given; an out-of-range position still throws.
        return items == null ? null : items.get(position);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemMap(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProfileViewHolder holder = null;
        if (convertView == null) {
            holder = new ProfileViewHolder();
            convertView = inflater.inflate(R.layout.adapter_profile, null);
            holder.iconView = (ImageView) convertView.findViewById(R.id.iv_profile_icon);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_profile_item_name);
            holder.doneIcon = (ImageView) convertView.findViewById(R.id.iv_done);
            holder.settingIcon = (ImageView) convertView.findViewById(R.id.iv_setting);
            convertView.setTag(holder);
        } else {
            holder = (ProfileViewHolder) convertView.getTag();
        }

        Map<String, Object> item = items.get(position);
        holder.iconView.setBackgroundResource((int) item.get("icon"));
        holder.nameText.setText((String) item.get("profile_item_name"));

        // Rows are matched by their displayed name against localized strings, so matching follows
        // the current locale. The Wi-Fi row reads only_wifi, defaulting to true; the auto-save row
        // reads save_photo, defaulting to false.
        if (context.getString(R.string.profile_item_name_wifi).equals(item.get("profile_item_name"))) {
            holder.doneIcon.setVisibility(View.GONE);
            holder.settingIcon.setVisibility(View.VISIBLE);
            // The cast assumes the stored preference value is a Boolean.
            holder.settingIcon.setSelected((boolean) PrefsUtils.getPref("only_wifi", true));
        } else if (context.getString(R.string.setting_auto_save_to_photo_album).equals(item.get("profile_item_name"))) {
            holder.doneIcon.setVisibility(View.GONE);
            holder.settingIcon.setVisibility(View.VISIBLE);
            holder.settingIcon.setSelected((boolean) PrefsUtils.getPref("save_photo", false));
        } else {
            // Every branch sets both icon visibilities, so a recycled row never keeps the icons of
            // another row kind.
            holder.doneIcon.setVisibility(View.VISIBLE);
            holder.settingIcon.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Caches one row's subviews so recycled rows skip the findViewById lookups.
     */
    public static class ProfileViewHolder {
        ImageView iconView;
        TextView nameText;
        ImageView doneIcon;
        ImageView settingIcon;
    }

}
