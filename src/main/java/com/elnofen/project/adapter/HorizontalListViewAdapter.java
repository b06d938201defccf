/*
 * Shows a strip of labels built from maps holding "name" and "url". The row whose position equals
 * the static mCurrentItem gets the yellow button background. Rows are inflated once and reused via
 * the ViewHolders tag. isAllItemEnable makes either every row clickable or none; both toggles call
 * notifyDataSetChanged so the list rebinds and checks isEnabled again.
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

public class HorizontalListViewAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> list;
	/**
	 * Static, so one selected position is shared by every instance. getView reads it on each bind,
	 * so a change made through setCurrentItem shows the next time the list redraws its rows.
	 */
	public static int mCurrentItem;
	public static boolean isClick = false;
	boolean isAllItemEnable = true;

	public HorizontalListViewAdapter (List<Map<String, Object>> list, Context context){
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
		ViewHolders viewHolder;
		View v = null;
		if (convertView == null) {
			viewHolder = new ViewHolders();
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			v = layoutInflater.inflate(R.layout.horizontallistviewitem, null);
			viewHolder.iv_showlook = (ImageView) v.findViewById(R.id.iv_showlook);
			viewHolder.tv_showlook = (TextView)v.findViewById(R.id.tv_showlook);

			v.setTag(viewHolder);
		} else {
			v = convertView;
			viewHolder = (ViewHolders) v.getTag();
		}

		// Each map needs non-null "url" and "name" entries, or these calls throw. Both branches
		// show the label and hide the image. They differ only in the unselected background: gray
		// for ordinary urls, white when the url is "1" or "2".
		if(!list.get(position).get("url").equals("1") && !list.get(position).get("url").equals("2")){
			viewHolder.tv_showlook.setVisibility(View.VISIBLE);
			viewHolder.iv_showlook.setVisibility(View.GONE);
			viewHolder.tv_showlook.setText(list.get(position).get("name").toString());
			if (mCurrentItem == position){
				viewHolder.tv_showlook.setBackgroundResource(R.drawable.layout_styless_button_yellows);
			} else{
				viewHolder.tv_showlook.setBackgroundResource(R.drawable.layout_styless_button_gray);
			}
		}else{
			viewHolder.tv_showlook.setVisibility(View.VISIBLE);
			viewHolder.iv_showlook.setVisibility(View.GONE);
			viewHolder.tv_showlook.setText(list.get(position).get("name").toString());
			if (mCurrentItem == position){
				viewHolder.tv_showlook.setBackgroundResource(R.drawable.layout_styless_button_yellows);
			} else{
				viewHolder.tv_showlook.setBackgroundResource(R.color.white);
			}
		}

		return v;
	}


	@Override
	public boolean isEnabled(int position) {
		//如果是true，条目可以被点击。如果为false，不能点击。
		return isAllItemEnable;
	}


	public void disableAllItemChoser(){
		isAllItemEnable = false;
		notifyDataSetChanged();
	}

	public void enableItemChoser(){
		isAllItemEnable = true;
		notifyDataSetChanged();
	}

	public static void setCurrentItem(int currentItem) {
		mCurrentItem = currentItem;
	}
	public static void setClick(boolean flag) {
		isClick = flag;
	}

    class ViewHolders{
		ImageView iv_showlook;
		TextView tv_showlook;
    }
}
