/*
 * Binds each MainModelEntity in a rich-text banner list to one row of view_banner_item. The item's
 * isOnEdit flag picks the row's form: either an editable RichEditText over a background image, or
 * a prebuilt preview bitmap. convert fills in text, styles, preview, size, padding, typeface and
 * gravity from the item's ModelEntity, then installs a touch listener and a TextWatcher that write
 * edits back through MainActivity.saveModelLiseData. Rows are recycled, so each bind first removes
 * the watcher that the previous bind kept in the edit view's tag, then sets the new text and
 * stores its own watcher there. showEditStatus lowers the shared font size through MainActivity
 * when the laid-out text is taller than the edit box.
 */
package com.elnofen.project.adapter;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;
import com.elnofen.project.MainActivity;
import com.elnofen.project.R;
import com.elnofen.project.bean.MainModelEntity;
import com.elnofen.project.bean.ModelEntity;
import com.elnofen.project.handle.CustomHtml;
import com.elnofen.project.handle.RichEditImageGetter;
import com.elnofen.project.utils.PublicMethod;
import com.elnofen.project.utils.RichEditText;

import java.io.File;

public class BannerAdapter extends BaseQuickAdapter<MainModelEntity, BaseViewHolder> {

    public BannerAdapter() {
        super(R.layout.view_banner_item);
    }

    /**
     * Runs on every bind of a row. Each listener is created anew and captures this item, so it
     * acts on the entity the row currently shows, not on one shown before recycling.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void convert(@NonNull BaseViewHolder helper, final MainModelEntity item) {
        String backgroundImgPath = "";
        String itemFontStyle = "";
        String itemGravity = "";
        String showInfo ="";

        final ModelEntity modelEntity = item.entity;
        showInfo = modelEntity.getItemContent();

        RichEditImageGetter getter = new RichEditImageGetter(mContext, (RichEditText) helper.getView(R.id.et_show_banner_thing));
        // A recycled row still has the watcher of the item it showed before: it goes before the text is set.
        RichEditText rowEdit = helper.getView(R.id.et_show_banner_thing);
        rowEdit.removeTextChangedListener((TextWatcher) rowEdit.getTag(R.id.et_show_banner_thing));
        // The text is parsed from the stored HTML, with image spans resolved by the getter. This
        // happens before the new watcher is attached, so loading the text does not trigger a save.
        helper.setText(R.id.et_show_banner_thing, CustomHtml.fromHtml(showInfo, 0, getter,null));
        helper.getView(R.id.et_show_banner_thing).setEnabled(true);
        helper.getView(R.id.et_show_banner_thing).setFocusableInTouchMode(true);
        backgroundImgPath = modelEntity.getBackgroundImgUrl();
        itemFontStyle = modelEntity.getItemFontStyle();
        itemGravity = modelEntity.getItemGravity();
        // getBitMBitmap yields null when no background can be loaded. The row then gets the plain
        // white bordered drawable, so a recycled row does not keep the previous item's picture.
        Bitmap bitmap = PublicMethod.getBitMBitmap(backgroundImgPath);
        if(bitmap == null){
            Glide.with(mContext).load(R.drawable.layout_styless_border_white).into((ImageView) helper.getView(R.id.iv_show_item_background));
        }else{
            Glide.with(mContext).load(bitmap).into((ImageView) helper.getView(R.id.iv_show_item_background));
        }

        final ImageView lbl_bkgimage = (ImageView) helper.getView(R.id.iv_show_item_background);
        final ImageView lbl_showArea = (ImageView) helper.getView(R.id.iv_show_context_area);
        final RichEditText lbl_richEdit = (RichEditText) helper.getView(R.id.et_show_banner_thing);
        final ImageView iv_preview_view = (ImageView) helper.getView(R.id.iv_preview_view);

        lbl_richEdit.setTextSize(modelEntity.getItemFontSize()); //edittext 字号
        lbl_richEdit.setFontSize(modelEntity.getItemFontSize()); //比例尺字号
        lbl_richEdit.setUnderline(modelEntity.isUnderline());//设置下划线
        lbl_richEdit.setBold(modelEntity.isBold());

        // The preview path follows the item's orientation: vertical items use getVertBmp, others
        // getHorzBmp. An empty path leaves vertBitmap null, which clears the preview image.
        String vert_bmp = modelEntity.isVertical()?modelEntity.getVertBmp():modelEntity.getHorzBmp();
        Bitmap vertBitmap = null;
        if(!TextUtils.isEmpty(vert_bmp)){
            vertBitmap = BitmapFactory.decodeFile(vert_bmp);
        }

        // With isOnEdit set, the edit stack (text, background, overlay) is shown and the preview
        // hidden. Otherwise only the preview is visible: background and overlay are GONE and drop
        // out of layout, while the text is INVISIBLE and still takes its space.
        if(item.isOnEdit){
            lbl_richEdit.setVisibility(View.VISIBLE);
            lbl_bkgimage.setVisibility(View.VISIBLE);
            lbl_showArea.setVisibility(View.VISIBLE);
            iv_preview_view.setVisibility(View.INVISIBLE);
        }else{
            lbl_richEdit.setVisibility(View.INVISIBLE);
            lbl_bkgimage.setVisibility(View.GONE);
            lbl_showArea.setVisibility(View.GONE);

            iv_preview_view.setVisibility(View.VISIBLE);
            iv_preview_view.setImageBitmap(vertBitmap);
        }

        Clog.v("CONVERT:"+item.entity.getId()+","+modelEntity.getItemContent()+","+item.isOnEdit+","+modelEntity.isVertical()+","+vert_bmp);

        iv_preview_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Clog.v("点中了浏览图");
                iv_preview_view.setVisibility(View.GONE);
                lbl_richEdit.setVisibility(View.VISIBLE);
                lbl_bkgimage.setVisibility(View.VISIBLE);
                lbl_showArea.setVisibility(View.VISIBLE);
                // Tapping the preview switches this row to in-place editing and records isOnEdit
                // on the item. A later rebind of the row then keeps the edit views instead of
                // going back to the preview.
                item.isOnEdit = true;
                MainActivity.enterRichEditorEditMode(mContext,false);
            }
        });

        // On every touch the listener sets the view enabled and focusable again. On press it also
        // shows the cursor and reapplies the entity's font size. Returning false lets the EditText
        // still handle the touch itself for focus and cursor placement.
        lbl_richEdit.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                lbl_richEdit.setEnabled(true);
                lbl_richEdit.setFocusableInTouchMode(true);
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    lbl_richEdit.setCursorVisible(true);
                    lbl_richEdit.setTextSize(item.entity.getItemFontSize());
                    lbl_richEdit.setFontSize(item.entity.getItemFontSize());
                }
                return false;
            }
        });

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Before each change, if the box already holds text, the entity's font size is
                // pushed again to both the view's text size and the RichEditText scale.
                Editable text = lbl_richEdit.getText();
                if(text != null && text.toString().length()>0){
                    lbl_richEdit.setFontSize(item.entity.getItemFontSize());
                    lbl_richEdit.setTextSize(item.entity.getItemFontSize());
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clearing the box to empty resets the entity's bold and underline flags, so the
                // next bind of the row applies neither.
                if(editable.length() <= 0){
                    item.entity.setBold(false);
                    item.entity.setUnderline(false);
                }
                lbl_richEdit.setCursorVisible(true);
                // Runs after every edit, each keystroke included, so each one is persisted through
                // MainActivity.saveModelLiseData.
                MainActivity.saveModelLiseData(mContext);
            }
        };
        lbl_richEdit.addTextChangedListener(watcher);
        // Kept in the view's tag under the same id, so the next bind of this recycled view can
        // find and remove it before setting its text.
        lbl_richEdit.setTag(R.id.et_show_banner_thing, watcher);

        // The item size is a millimetre string "WxH": "80x40" gives wmm 80 and hmm 40. A value
        // without 'x' throws ArrayIndexOutOfBoundsException, and non-digits throw
        // NumberFormatException.
        String[] size =  item.entity.getItemSize().split("x");

        int wmm =  Integer.parseInt(size[0]);
        int hmm =  Integer.parseInt(size[1]);

        int pxl, pxt, pxr, pxb;
        // The four margins are millimetres converted to pixels. They pad both the edit view and
        // the overlay, so the text area and the drawn content area line up.
        pxl = UnitConvert.mm2px(item.entity.getLeft());
        pxt = UnitConvert.mm2px(item.entity.getTop());
        pxr = UnitConvert.mm2px(item.entity.getRight());
        pxb = UnitConvert.mm2px(item.entity.getBottom());

        lbl_richEdit.setPadding(pxl,pxt,pxr,pxb);

        int pxw = UnitConvert.mm2px(wmm);
        int pxh = UnitConvert.mm2px(hmm);

        // The three edit layers get the same pixel size so they stack exactly in the
        // RelativeLayout. The preview image keeps its own layout size.
        lbl_richEdit.setLayoutParams(new RelativeLayout.LayoutParams(pxw,pxh));
        lbl_bkgimage.setLayoutParams(new RelativeLayout.LayoutParams(pxw,pxh));
        lbl_showArea.setPadding(pxl,pxt,pxr,pxb);
        lbl_showArea.setLayoutParams(new RelativeLayout.LayoutParams(pxw,pxh));

            // The typeface path is used only if that file exists. An empty or missing path falls
            // back to the bundled DroidSansFallbackFull asset.
            if(!TextUtils.isEmpty(itemFontStyle)){
                if(fileIsExists(itemFontStyle) == true){
                    lbl_richEdit.setTypeface(Typeface.createFromFile(itemFontStyle));
                }else{
                    Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/DroidSansFallbackFull.ttf");
                    lbl_richEdit.setTypeface(typeface);
                }
            }else{
                Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/DroidSansFallbackFull.ttf");
                lbl_richEdit.setTypeface(typeface);
            }

        // Gravity codes: "0" means start, "2" means end, and "99" leaves the view's gravity as it
        // is. Any other non-null value centres the text. A null code skips the switch and also
        // leaves the gravity unchanged.
        if(itemGravity != null){
            switch (itemGravity){
                case "0":
                    lbl_richEdit.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    break;
                case "2":
                    lbl_richEdit.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                    break;
                case "99":
                    // keeps the current gravity
                    break;
                default:
                    lbl_richEdit.setGravity(Gravity.CENTER);
                    break;
            }
        }

    }


    /**
     * Checks whether the edit text fits its box. The text is laid out with a StaticLayout at the
     * inner width (view width minus horizontal padding), and its height is compared with the inner
     * height. Math.abs keeps both inner sizes non-negative when padding exceeds the size.
     */
    private void showEditStatus(RichEditText lbl_richEdit,int font_size){
        int lblw = Math.abs(lbl_richEdit.getWidth() - lbl_richEdit.getPaddingLeft() - lbl_richEdit.getPaddingRight());
        int lblh = Math.abs(lbl_richEdit.getHeight() - lbl_richEdit.getPaddingTop() - lbl_richEdit.getPaddingBottom());

        StaticLayout real = new StaticLayout((lbl_richEdit.getEditableText()), lbl_richEdit.getPaint(), lblw, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        int rw = real.getWidth();
        int rh = real.getHeight();
        // On overflow the passed font size drops by 5, with a floor of 18. For example, 30 becomes
        // 25. For 22, 22-5 gives 17, which is at or below 18, so the size is set to 18 and the
        // minimum-size toast is shown. Only MainActivity's size changes; this view is not re-laid
        // out here.
        if(rh > lblh){
            if(font_size-5 <= 18){
                MainActivity.setFontSize(18);
                Toast toast = Toast.makeText(mContext,"已是最小字号！！",Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER,0,0);
                toast.show();
            }else{
                MainActivity.setFontSize(font_size-5);
                Toast toast = Toast.makeText(mContext,"内容过长 已经进行自动缩放！！",Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER,0,0);
                toast.show();

            }

        }
        Clog.v("允许("+lblw+","+lblh+"),实际（"+rw+","+rh+")"+"，pos"+lbl_richEdit.getScrollY());
    }

    /**
     * Returns true only when the path names an existing file or directory. A missing file, or any
     * exception while building or checking it (a null path, for example), yields false.
     */
    private boolean fileIsExists(String strFile) {
        try{
            File file =new File(strFile);
            if(!file.exists()) {
                return false;
            }

        }catch(Exception e) {
            return false;
        }
        return true;
    }
}
