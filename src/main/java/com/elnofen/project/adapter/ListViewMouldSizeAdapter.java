/*
 * Lists size names from maps keyed "name". It uses the same row layout as the font list, showing
 * only the text and hiding the image. The row at the static mSelect position is blue and the rest
 * gray. changeSelected moves that position without refreshing, so the owner must rebind the list
 * to recolour it.
 */
package com.elnofen.project.adapter;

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

public class ListViewMouldSizeAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, String>> list;
	/**
	 * Static, so the selected position is shared by every instance of this adapter and kept when a
	 * new adapter is created.
	 */
	private static int mSelect = 0; //定义目前选中的位置
	public ListViewMouldSizeAdapter(List<Map<String, String>> list, Context context){
		this.context = context;
		this.list = list;
	}

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			v = layoutInflater.inflate(R.layout.listviewmouldsize_item, null);
			viewHolder.tv_show_mould_size = (TextView) v.findViewById(R.id.tv_show_mould_size);
			viewHolder.iv_show_font_img = (ImageView) v.findViewById(R.id.iv_show_font_img);

			v.setTag(viewHolder); //instead of set "view.tag(position);" Must done
		} else {
			v = convertView;
			viewHolder = (ViewHolder) v.getTag();
		}

		viewHolder.iv_show_font_img.setVisibility(View.GONE);
		viewHolder.tv_show_mould_size.setVisibility(View.VISIBLE);
		// Each map needs a non-null "name" entry, or toString throws. The colour is set in both
		// branches so a reused row does not keep the previous row's highlight.
		viewHolder.tv_show_mould_size.setText(list.get(position).get("name").toString());
		if (mSelect == position){
			viewHolder.tv_show_mould_size.setTextColor(context.getResources().getColor(R.color.colorBlues));
		} else{
			viewHolder.tv_show_mould_size.setTextColor(context.getResources().getColor(R.color.Grays));
		}

		return v;
	}

	public static void changeSelected(int position) {
		if (position != mSelect) {
			mSelect = position;
		}
	}

	public class ViewHolder{
		TextView tv_show_mould_size;
		ImageView iv_show_font_img;
	}
}
