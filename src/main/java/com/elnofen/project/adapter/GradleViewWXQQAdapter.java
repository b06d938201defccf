/*
 * Lists plain strings, one per item_wx_qq row. Each row is inflated once and reused through a
 * ViewHolder kept in the row's tag. The static selection, current-item and click fields are shared
 * by every instance and written only through the static setters; getView does not read them.
 */
package com.elnofen.project.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elnofen.project.R;

import java.util.List;

public class GradleViewWXQQAdapter extends BaseAdapter {

    private Context context;
    private List<String> list;
    public static int mCurrentItem;
    private static int mSelect = 0; //定义目前选中的位置

    public static boolean isClick = false;

    public GradleViewWXQQAdapter(List<String> list, Context context){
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

        if(convertView == null){
            viewHolder = new ViewHolder();
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            v = layoutInflater.inflate(R.layout.item_wx_qq,null);

            viewHolder.text_show_wx_qq = (TextView)v.findViewById(R.id.text_show_wx_qq);

            v.setTag(viewHolder);
        }else{
            v = convertView;
            viewHolder = (ViewHolder) v.getTag();
        }

            // The position goes into the text view's tag on every bind; a reused row would
            // otherwise still carry the position of the item it showed before.
            viewHolder.text_show_wx_qq.setTag(position);
            viewHolder.text_show_wx_qq.setText(list.get(position));

        return v;
    }

    /**
     * Same effect as assigning position to mSelect. No redraw is requested.
     */
    public static void changeSelected(int position) {
        if (position != mSelect) {
            mSelect = position;
        }
    }
    public static void setCurrentItem(int currentItem) {

        mCurrentItem = currentItem;
    }
    public static void setClick(boolean flag) {

        isClick = flag;
    }

    class ViewHolder{
        TextView text_show_wx_qq;
    }
}
