/*
 * Lists downloadable fonts as preview images decoded from each map's "img" path. Each row's hidden
 * text view is marked black in the font itself when a local copy exists whose digest matches the
 * map's "md5", or gray in the bundled fallback otherwise. Row 0 is the default and gets black with
 * the fallback. A local copy whose digest does not match is deleted during binding. Rows reuse a
 * ViewHolder kept in their tag.
 */
package com.elnofen.project.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnofen.project.R;
import com.elnofen.project.utils.FontListStyle;
import com.elnofen.project.utils.PublicMethod;

import java.io.File;
import java.util.List;
import java.util.Map;

public class ListViewFontStyleAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, String>> list;
	private static int mSelect = 0; //定义目前选中的位置

	public ListViewFontStyleAdapter(List<Map<String, String>> list, Context context){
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

		// The image is the visible content in every row. The text view stays GONE, so its colour
		// and typeface are set but not shown.
		viewHolder.iv_show_font_img.setVisibility(View.VISIBLE);
		viewHolder.tv_show_mould_size.setVisibility(View.GONE);
		if(position == 0){ //默认首个
			Bitmap bitmap = BitmapFactory.decodeFile(String.valueOf(list.get(position).get("img")));
			viewHolder.iv_show_font_img.setImageBitmap(bitmap);
			viewHolder.tv_show_mould_size.setTextColor(context.getResources().getColor(R.color.colorBlack));
			Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/DroidSansFallbackFull.ttf");
			viewHolder.tv_show_mould_size.setTypeface(typeface);
		}else{
			Bitmap bitmap = BitmapFactory.decodeFile(String.valueOf(list.get(position).get("img")));
			viewHolder.iv_show_font_img.setImageBitmap(bitmap);
			// The file name is the text view's current text plus ".ttf". getView never sets that
			// text, so it is whatever the layout or an earlier bind left there.
			String item_content = viewHolder.tv_show_mould_size.getText().toString()+".ttf";
			File file = new File(FontListStyle.localFontPath);
			// If the font directory is missing or cannot be listed, the text view keeps the colour
			// and typeface a reused row already had.
			if(file.exists() && file.isDirectory()){
				File[] fonts = file.listFiles();
				if(fonts != null){
					if(fonts.length > 0){
						// Each non-matching name sets gray with the fallback and the scan moves
						// on, so with no match the row ends gray. A matching name decides the
						// result and stops the scan.
						for(int i = 0 ; i < fonts.length ; i++){
							if(item_content.equals(fonts[i].getName())){
								viewHolder.tv_show_mould_size.setTextColor(context.getResources().getColor(R.color.colorBlack));
								// The path is built by plain concatenation, so localFontPath must
								// end in a separator to reach the listed file.
								File font = new File(FontListStyle.localFontPath+item_content);

								// A digest of the local copy is compared with the map's "md5"
								// value, so the returned digest must be non-null. On a mismatch
								// the file is deleted, so the next bind of this row finds no copy
								// and shows it gray.
								String md5 = PublicMethod.getFileMD5s(font,16);
								if(md5.equals(list.get(position).get("md5"))){
								Typeface typeface = Typeface.createFromFile(FontListStyle.localFontPath + item_content);
									viewHolder.tv_show_mould_size.setTypeface(typeface);
									break;
								}else{
									if(font.exists()){
										font.delete();
									}
									viewHolder.tv_show_mould_size.setTextColor(context.getResources().getColor(R.color.Grays));
									Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/DroidSansFallbackFull.ttf");
									viewHolder.tv_show_mould_size.setTypeface(typeface);
									break;
								}
							}else{
								viewHolder.tv_show_mould_size.setTextColor(context.getResources().getColor(R.color.Grays));
								Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/DroidSansFallbackFull.ttf");
								viewHolder.tv_show_mould_size.setTypeface(typeface);
							}
						}
					}else{
						viewHolder.tv_show_mould_size.setTextColor(context.getResources().getColor(R.color.Grays));
						Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/DroidSansFallbackFull.ttf");
						viewHolder.tv_show_mould_size.setTypeface(typeface);
					}
				}
			}
		}

		return v;
	}

	/**
	 * Only records the position. getView does not read mSelect, and nothing is redrawn.
	 */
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
