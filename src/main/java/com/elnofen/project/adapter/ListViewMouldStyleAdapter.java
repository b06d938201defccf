/*
 * Lists mould styles, each row showing a picture loaded by Glide from the map's "url" value with
 * its "name" beside it. Each row is inflated once and reused through a ViewHolder kept in its tag.
 */
package com.elnofen.project.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elnofen.project.R;

import java.util.List;
import java.util.Map;

public class ListViewMouldStyleAdapter extends BaseAdapter {
 
	private Context context;
	private List<Map<String, Object>> list;
	private static int mSelect = 0; //定义目前选中的位置

	public ListViewMouldStyleAdapter(List<Map<String, Object>> list, Context context){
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
			v = layoutInflater.inflate(R.layout.listviewmouldstyle_item, null);
			viewHolder.iv_show_mould_style = (ImageView) v.findViewById(R.id.iv_show_mould_style);
			viewHolder.tv_show_mould_style = (TextView) v.findViewById(R.id.tv_show_mould_style);

			v.setTag(viewHolder);
		} else {
			v = convertView;
			viewHolder = (ViewHolder) v.getTag();
		}

		// Glide replaces any load still pending on a reused ImageView, so a recycled row shows the
		// new url's picture rather than a late-arriving old one. "name" must be non-null, or
		// toString throws.
		Glide.with(context).load(list.get(position).get("url")).into(viewHolder.iv_show_mould_style);
		viewHolder.tv_show_mould_style.setText(list.get(position).get("name").toString());
		return v;
	}

	public class ViewHolder{
		ImageView iv_show_mould_style;
		TextView tv_show_mould_style;

	}
}
