/*
 * Toggles one banner page between its preview image and its editing views.
 */
package com.elnofen.project.utils;

import android.view.View;

import com.elnofen.project.R;
import com.elnofen.project.adapter.BannerAdapter;

public class ControlUtils {
    /**
     * 切换标签页的显示：true 显示预览图，false 显示编辑层（文本、背景、区域）
     */
    public static void changeLabelView(boolean showPreview, int position, BannerAdapter adapter) {
        View edit = adapter.getViewByPosition(position, R.id.et_show_banner_thing);
        View background = adapter.getViewByPosition(position, R.id.iv_show_item_background);
        View area = adapter.getViewByPosition(position, R.id.iv_show_context_area);
        View preview = adapter.getViewByPosition(position, R.id.iv_preview_view);
        // If the edit field or the preview is not found for that position, nothing changes.
        if (edit == null || preview == null) {
            return;
        }
        // The edit field and the preview switch between VISIBLE and INVISIBLE and keep their
        // layout space, while the background and area are removed with GONE.
        edit.setVisibility(showPreview ? View.INVISIBLE : View.VISIBLE);
        background.setVisibility(showPreview ? View.GONE : View.VISIBLE);
        area.setVisibility(showPreview ? View.GONE : View.VISIBLE);
        preview.setVisibility(showPreview ? View.VISIBLE : View.INVISIBLE);
    }
}
