/*
 * Feeds an ExpandableListView from two lists of string maps: the groups, and one children list
 * that only the group at index mSelectOne reports, so every other group has no children. The
 * selection lives in two static indexes set through changeSelected and changeSelectedOne. It is
 * therefore shared by all instances and outlives any one adapter. The adapter never refreshes
 * itself, so after changing an index the caller has to notify the list before rows are recolored.
 * Each row shows its map's "name" value.
 */
package com.elnofen.project.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.elnofen.project.R;

import java.util.List;
import java.util.Map;

/**
 * The template tree: groups ("id", "name") and the sizes ("id", "name", "size") of the one selected
 * group, which holds the single shared children list. The selected group and size are blue, the
 * rest gray.
 */
public class MyExpandableListViewAdapter extends BaseExpandableListAdapter {

	private Context context;
	private List<Map<String, String>> groups;
	private List<Map<String, String>> children;
	/**
	 * An index into children that is not tied to a group, so it stays put when mSelectOne changes.
	 */
	private static int mSelect = 0; //选中的尺寸
	private static int mSelectOne = 0; //选中的分组

	public MyExpandableListViewAdapter(List<Map<String, String>> groups, List<Map<String, String>> children, Context context) {
		this.groups = groups;
		this.children = children;
		this.context = context;
	}

	public static void changeSelected(int position) {
		mSelect = position;
	}

	public static void changeSelectedOne(int position) {
		mSelectOne = position;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Example: with mSelectOne 2 and 5 children, group 2 reports 5 and groups 0, 1 and 3
		// report 0, so only group 2 can expand to show rows.
		return groupPosition == mSelectOne ? children.size() : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// groupPosition is ignored, because all groups share one children list that only the
		// selected group exposes.
		return children.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are plain positions, which shift whenever the lists change, so the list is told not
		// to rely on them.
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The view is inflated against parent but not attached, as an AdapterView requires; a
			// recycled view only has its text and color reset.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_mould_group, parent, false);
		}
		TextView name = (TextView) convertView.findViewById(R.id.tv_show_mould_group);
		name.setText(groups.get(groupPosition).get("name"));
		// The color is set on every bind, because a recycled view may still carry the previous
		// row's color.
		name.setTextColor(context.getResources().getColor(groupPosition == mSelectOne ? R.color.colorBlues : R.color.Grays));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.listviewmouldsize_item, parent, false);
			// The image is hidden only when the view is first inflated; recycled child views keep
			// it hidden, since nothing else here changes it.
			convertView.findViewById(R.id.iv_show_font_img).setVisibility(View.GONE);
		}
		TextView name = (TextView) convertView.findViewById(R.id.tv_show_mould_size);
		name.setText(children.get(childPosition).get("name"));
		name.setTextColor(context.getResources().getColor(childPosition == mSelect ? R.color.colorBlues : R.color.Grays));
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
