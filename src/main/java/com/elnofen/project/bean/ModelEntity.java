/*
 * Stores one text item's box edges, styling, content and cached vertical and horizontal image
 * strings. It also offers a copy method and a comparison that ignores position. Each image string
 * is gated by a flag: its setter marks it valid, and setDirty invalidates both, so the getters
 * return null until the setters run again. Equals checks orientation, gravity, bold, underline,
 * size, font style and content with font and underline tags stripped.
 */
package com.elnofen.project.bean;

public class ModelEntity implements Cloneable {
	private long id;
	private String itemName;
	/**
	 * The four edges of the item's box; nothing here checks that left is below right or top below
	 * bottom.
	 */
	private int left;
	private int top;
	private int right;
	private int bottom;
	private String itemFontStyle;
	private String itemGravity;
	private int itemFontSize;
	/**
	 * Read and written only through getHorzFavoriteId and setHorzFavoriteId;
	 * isVerticalAspirationId likewise backs the vertical pair.
	 */
	private String aspirationId;
	private String isVerticalAspirationId;
	private String itemContent;
	private String itemSize;
	private boolean isBold;
	private boolean isUnderline;
	private boolean isVertical;
	private String backgroundImgUrl;
	/**
	 * When false, getVertBmp returns null even though vertBmp still holds its last string.
	 */
	private boolean hasVertBmp;
	private String vertBmp;
	private boolean hasHorzBmp;
	private String horzBmp;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public int getLeft() {
		return left;
	}

	public void setLeft(int left) {
		this.left = left;
	}

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public int getRight() {
		return right;
	}

	public void setRight(int right) {
		this.right = right;
	}

	public int getBottom() {
		return bottom;
	}

	public void setBottom(int bottom) {
		this.bottom = bottom;
	}

	public String getItemFontStyle() {
		return itemFontStyle;
	}

	public void setItemFontStyle(String itemFontStyle) {
		this.itemFontStyle = itemFontStyle;
	}

	public String getItemGravity() {
		return itemGravity;
	}

	public void setItemGravity(String itemGravity) {
		this.itemGravity = itemGravity;
	}

	public int getItemFontSize() {
		return itemFontSize;
	}

	public void setItemFontSize(int itemFontSize) {
		this.itemFontSize = itemFontSize;
	}

	public String getHorzFavoriteId() {
		return aspirationId;
	}

	public void setHorzFavoriteId(String aspirationId) {
		this.aspirationId = aspirationId;
	}

	public String getVertFavoriteId() {
		return isVerticalAspirationId;
	}

	public void setVertFavoriteId(String isVerticalAspirationId) {
		this.isVerticalAspirationId = isVerticalAspirationId;
	}

	public String getBackgroundImgUrl() {
		return backgroundImgUrl;
	}

	public void setBackgroundImgUrl(String backgroundImgUrl) {
		this.backgroundImgUrl = backgroundImgUrl;
	}

	public String getItemContent() {
		return itemContent;
	}

	public void setItemContent(String itemContent) {
		this.itemContent = itemContent;
	}

	public String getItemSize() {
		return itemSize;
	}

	public void setItemSize(String itemSize) {
		this.itemSize = itemSize;
	}

	public boolean isBold() {
		return isBold;
	}

	public void setBold(boolean isBold) {
		this.isBold = isBold;
	}

	public boolean isUnderline() {
		return isUnderline;
	}

	public void setUnderline(boolean isUnderline) {
		this.isUnderline = isUnderline;
	}

	public boolean isVertical() {
		return isVertical;
	}

	public void setVertical(boolean isVertical) {
		this.isVertical = isVertical;
	}

	/**
	 * Shallow copy through Object.clone: every field, including the image flags, is copied, and
	 * the String references are shared. The null branch cannot run, because the class implements
	 * Cloneable.
	 */
	@Override
	public ModelEntity clone() {
		try {
			return (ModelEntity) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Compares only what affects the rendered text; id, name, box edges, background and cached
	 * images are ignored. Throws NullPointerException if newModel is null, if this item's gravity
	 * is null, or if either content is null.
	 */
	public boolean Equals(ModelEntity newModel) {
		if (this.isVertical() != newModel.isVertical()) {
			return false;
		}
		if (!this.getItemGravity().equals(newModel.getItemGravity())) {
			return false;
		}
		if ((this.isBold != newModel.isBold)
				|| (this.isUnderline != newModel.isUnderline)) {
			return false;
		}
		if (this.getItemFontSize() != newModel.getItemFontSize()) {
			return false;
		}
		// If both styles are null they count as equal; if exactly one is null, the reference
		// comparison in the else branch returns false.
		if (this.getItemFontStyle()!=null&&newModel.getItemFontStyle()!=null) {
			if (!this.getItemFontStyle().equals(newModel.getItemFontStyle())) {
				return false;
			}
		}else if(this.getItemFontStyle()!=newModel.getItemFontStyle()){
			return false;
		}
		// compare text content ignoring font and underline markup
		String content1 = this.getItemContent();
		String content2 = newModel.getItemContent();
		// Example: "<font size=2>Hi</font>" and "<u>Hi</u>" both reduce to "Hi" and compare equal,
		// while other tags such as <b> are left in place and still matter.
		content1 = content1.replaceAll("</font>", "").replaceAll("<font[^>]*>","").replaceAll("</u>", "").replaceAll("<u[^>]*>", "");
		content2 = content2.replaceAll("</font>", "").replaceAll("<font[^>]*>","").replaceAll("</u>", "").replaceAll("<u[^>]*>", "");
		if (!(content1.equals(content2))) {
			return false;
		}
		return true;
	}

	public String getVertBmp() {
		if (hasVertBmp) {
			return vertBmp;
		} else {
			return null;
		}
	}

	public void setVertBmp(String vertBmp) {
		this.vertBmp = vertBmp;
		this.hasVertBmp = true;
	}

	public String getHorzBmp() {
		if (hasHorzBmp) {
			return horzBmp;
		} else {
			return null;
		}
	}

	public void setHorzBmp(String horzBmp) {
		this.horzBmp = horzBmp;
		this.hasHorzBmp = true;
	}

	/**
	 * Resets only the flags, not the stored strings, so both image getters return null until their
	 * setters run again.
	 */
	public void setDirty() {
		this.hasHorzBmp = false;
		this.hasVertBmp = false;
	}

}
