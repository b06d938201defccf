/*
 * Binds printer rows to a ListView and reads the caller's list directly, without copying it. The
 * two selection fields are static and shared by every instance. changeSelected and
 * changeSelectedName only store a value, so a list shows the new mark the next time getView runs,
 * for example after notifyDataSetChanged.
 */
package com.elnofen.project.printer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnofen.project.R;

import java.util.List;
import java.util.Map;

/**
 * Rows of the SPP printer list: maps with "name", "address" and "img" (a drawable id). The
 * selection is static so that it outlives the list: a row is marked when its position is the
 * selected position (-1 for none) or its name is the selected name ("1" for none).
 */
public class DialogSppAdapter extends BaseAdapter {

    /**
     * Shared by every adapter instance.
     */
    private static int selectPosition = -1;
    private static String selectName = "1";

    private List<Map<String, Object>> mData;
    private LayoutInflater mInflater;

    public DialogSppAdapter(List<Map<String, Object>> data, Context context) {
        mData = data;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Stores only; the list must be refreshed before the mark moves.
     */
    public static void changeSelected(int position) {
        selectPosition = position;
    }

    public static void changeSelectedName(String name) {
        selectName = name;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its child views are cached in its tag; a recycled row reuses
        // the cached views.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.listitem_spp, parent, false);
            holder = new ViewHolder();
            holder.img = (ImageView) convertView.findViewById(R.id.iv_spp_img);
            holder.name = (TextView) convertView.findViewById(R.id.tv_spp_name);
            holder.address = (TextView) convertView.findViewById(R.id.tv_spp_address);
            holder.selected = (TextView) convertView.findViewById(R.id.tv_spp_selected);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Map<String, Object> map = mData.get(position);
        String name = (String) map.get("name");
        holder.name.setText(name);
        holder.address.setText((String) map.get("address"));
        Object img = map.get("img");
        // The image is changed only when "img" holds an Integer.
        if (img instanceof Integer) {
            holder.img.setImageResource((Integer) img);
        }
        // Either test marks a row: with selectPosition 0 and selectName "P1", row 0 and any row
        // named "P1" are both marked.
        boolean selected = position == selectPosition || (name != null && name.equals(selectName));
        holder.selected.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        // Both branches set the background and visibility, so a recycled row never keeps an old
        // highlight.
        convertView.setBackgroundColor(selected ? 0xFFE3F2FD : 0x00000000);
        return convertView;
    }

    /**
     * Child views of one row, looked up once per inflated row.
     */
    static class ViewHolder {
        ImageView img;
        TextView name;
        TextView address;
        TextView selected;
    }
}
