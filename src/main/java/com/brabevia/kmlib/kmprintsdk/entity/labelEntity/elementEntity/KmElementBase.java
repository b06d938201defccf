/*
 * Base for every label element, holding the shared layout, content and state fields and the logic
 * common to all element kinds. Fields marked with LabelAnnotation are the persisted ones. fromXml
 * feeds child nodes into them through FieldValue.setValue, builds the pixel rectangle with
 * setRect, evaluates preview text into data and calls buildBitmap. toXml first converts the pixel
 * rectangle back to millimetres, then writes the fields through FieldValue.saveFields. eval_do
 * turns content into final text by dataType, while buildBitmap and drawPreView are empty hooks
 * here.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity.elementEntity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import com.brabevia.kmlib.kmcommon.common.Cloc;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.Ctm;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.utils.Utils;
import com.brabevia.kmlib.kmprintsdk.annotation.FieldValue;
import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;
import com.brabevia.kmlib.kmprintsdk.entity.DataRow;
import com.brabevia.kmlib.kmprintsdk.entity.GDatasrc;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.LabelEntity;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * 一个元素,基类。
 *
 * 标签元素类：标签中某个具体元素，例如文本、一维码、二维码、图片、线条、表格、形状、组合等。
 * 这些子类都有其自身的内容（Content），位置（Position）等信息，共有属性放在基类中。
 */
public abstract class KmElementBase
{
    // 元素类型
    public enum ELEMENTTYPE
    {
        /**
         * toXml writes the ordinal of this enum in the type attribute, so reordering or inserting
         * constants changes how saved files read back. Each constant carries a display name.
         */
        UNDEF("未知"), BARCODE1D("一维码"), BARCODE2D("二维码"), IMAGE("图片"), LINE("线条"), TABLE("表格"), TEXT(
                "文本"), SHAPE("形状"), LOGO("图标"), COMPOSITE("组合"),FREEDRAW("手绘");

        private String desp = "";

        ELEMENTTYPE(String desp) {
            this.desp = desp;
        }

        /**
         * getInfo uses this display name as the first line of its text.
         */
        String getName() {
            return desp;
        }
    }

    /////////////////// 元素的共有属性
    public ELEMENTTYPE type = ELEMENTTYPE.UNDEF;
    /**
     * Written as a child element named id; the empty def means an empty id produces no element.
     */
    @LabelAnnotation(name = "id", type = "String", def = "")
    public String id = "";
    @LabelAnnotation(name = "Title", type = "String", def = "")
    public String Title = "";       // 标题
    /**
     * def -1 matches the initializer, so an unchanged index is not written and a freshly
     * constructed element keeps -1 on reading.
     */
    @LabelAnnotation(name = "Index", type = "Integer", def = "-1")
    public int Index = -1;          // 层次
    /**
     * Not annotated, so FieldValue neither saves nor loads it.
     */
    public String groupID = "";   // 属于组合中的某个个体，为组合的id
    /**
     * fromXml replaces an empty value with "1234567890" after loading all fields.
     */
    @LabelAnnotation(name = "content", type = "UTF8String")
    public String content = "";     // 内容
    @LabelAnnotation(name = "formatContent", type = "UTF8String")
    public String formatContent = "";     // 格式化内容
    /**
     * originBmp and rotatedBmp are not annotated and exist only at run time.
     */
    public Bitmap originBmp;        // 原始位图
    public Bitmap rotatedBmp;       // 旋转后的位图

    /**
     * Written as a child element named type, separate from the type attribute that toXml fills
     * from the enum ordinal.
     */
    @LabelAnnotation(name = "type", type = "Integer",def = "0")
    public int etype = 0;           // 元素类型

    // 定义数据内容的类型
    public final static int CONSTANT_TYPE = 0;          // 常量
    public final static int DATASOURCE_TYPE = 1;        // 数据源
    public final static int SERIAL_TYPE = 2;            // 序号
    public final static int DATETIME_TYPE =3;           // 日期时间
    public final static int USERINFO_TYPE =4;           // 用户信息
    public final static int DEVICEINFO_TYPE =5;         // 设备信息
    public final static int KEYCODE_TYPE =6;            // 密码
    public final static int EXPRESSION_TYPE =99;         // 表达式

    @LabelAnnotation(name = "backgroundTransparency", type = "Integer",def = "0")
    public int backgroundTransparency = 0;           // 背景透明度

    // 给条形码和文本等使用
    @LabelAnnotation(name = "serialName")
    public String serialName;           // 序号的名称
    @LabelAnnotation(name = "serialFormat")
    public String serialFormat;         // 序号格式
    /**
     * serialName, serialFormat and serialPos are passed to KMString.getSerialID through mkSerial
     * when dataType is SERIAL_TYPE.
     */
    @LabelAnnotation(name = "serialPos",type = "Integer",def = "0")
    public int serialPos =0;           // 序号位置

    /**
     * mkDateStr maps 0 to 5 to specific date or time generators and any other value to the full
     * date-time.
     */
    @LabelAnnotation(name = "datetimeAttr",type = "Integer",def = "0")
    public int datetimeAttr = 0;         // 日期的属性值
    /**
     * mkUserInfo only tests this for zero versus non-zero.
     */
    @LabelAnnotation(name = "userinfoAttr",type = "Integer",def = "0")
    public int userinfoAttr = 0;          // 用户信息的属性
    /**
     * mkDeviceInfo maps 0 to 6 to a device or location value; any other code gives an empty
     * string.
     */
    @LabelAnnotation(name = "deviceinfoAttr",type = "Integer",def = "0")
    public int deviceinfoAttr = 0;        // 设备信息的属性值
    @LabelAnnotation(name = "keyAttr",type = "Integer",def = "0")
    public int keyAttr = 0;              // 密码属性

    // 元素的位置和长度, 相对标签来说(单位毫米)
    @LabelAnnotation(name = "ElementLeft",type = "Float",def = "0")
    public float ElementLeft = 0;       // 左边
    /**
     * ElementLeft, ElementTop, ElementWidth and ElementHeight are the persisted layout in
     * millimetres, independent of scale. setRect derives the pixel rectangle from them, and toXml
     * recomputes them from it.
     */
    @LabelAnnotation(name = "ElementTop",type = "Float",def = "0")
    public float ElementTop = 0;        // 顶部
    @LabelAnnotation(name = "ElementWidth",type = "Float",def = "0")
    public float ElementWidth = 0;      // 宽度
    @LabelAnnotation(name = "ElementHeight",type = "Float",def = "0")
    public float ElementHeight = 0;     // 高度
    /**
     * Holds degrees 0, 90, 180 or 270, or the codes 1 and 2, which rotate90 and isVertical treat
     * like 90 and 180.
     */
    @LabelAnnotation(name = "Rotation",type = "Integer",def = "0")
    public int Rotation = 0;            // 方向
    /**
     * def "1" matches the initializer, so only a value other than 1 is written.
     */
    @LabelAnnotation(name = "isPrint",type = "Integer",def = "1")
    public int isPrint = 1;             //  是否打印元素
    /**
     * When 1, draw shows the selection frame but no resize handles.
     */
    @LabelAnnotation(name = "isLock",type = "Integer",def = "0")
    public int isLock = 0;              //  是否锁定
    @LabelAnnotation(name = "FollowUp",type = "Boolean",def = "false")
    public boolean FollowUp = false;     //   元素有上绑定对应的元素
    @LabelAnnotation(name = "FollowLeft",type = "Boolean",def = "false")
    public boolean FollowLeft = false;    //   元素有左绑定对应的元素
    @LabelAnnotation(name = "FollowId",type = "String",def = "")
    public String FollowId = "";       //   元素绑定对应的元素ID
    /**
     * The pixel rectangle on the canvas, already multiplied by scale and shifted by the setRect
     * offset; it is not persisted directly.
     */
    public float RectLeft = 0;          // 位置(点为单位)
    public float RectRight = 0;
    public float RectTop = 0;
    public float RectBottom = 0;
    /**
     * toXml, sizeToReal and changeScale divide by this factor, so it must stay non-zero.
     */
    public float scale = 1;            // 相对标签来的缩放比例

    // 元素的属性
    public boolean isselected = false;  // 是否被选择了
    public boolean ismoving = false;    // 是否移动中
    public boolean iszoom = false;      // 是否在缩放中
    public boolean isclicked = false;   // 是否是刚点击的

    public long clicktime;              // 点击时间

    /**
     * Holds the eval_preview result computed in fromXml; not persisted.
     */
    public String data = "";           // 最终内容

    /**
     * Chooses the branch in eval_do; def 0 is CONSTANT_TYPE, so constant elements write no
     * dataType element.
     */
    @LabelAnnotation(name = "dataType",type = "Integer",def = "0")
    public int dataType = 0;     // 数据类型，默认为常量
    /**
     * eval_do iterates these names for DATASOURCE_TYPE. The no-argument constructor leaves both
     * lists null; only the full constructor or a loaded value assigns them.
     */
    @LabelAnnotation(name = "dataSourceColName",type = "ListString",def = "")
    public List<String> dataSourceColName;  // 元素里面使用的列名, 方便比较
    @LabelAnnotation(name = "dataSourceColIndex",type = "ListInt",def = "")
    public List<Integer> dataSourceColIndex;    // 数据表中的每列索引号

    private static final long serialVersionUID = 8057296295458660158L;

    // 默认构造函数
    public KmElementBase() {
    }

    // 按类型、内容、位置、大小和缩放比例构造元素
    public KmElementBase(ELEMENTTYPE _type, String _content, float l, float t, float w, float h, float s) {
        // The rectangle arrives in pixels, so the millimetre fields stay 0 until toXml recomputes
        // them from it.
        super();
        type = _type;
        dataType = CONSTANT_TYPE;
        content = _content;
        formatContent = "";
        // Both column lists start empty, so eval_do can iterate them for a new element.
        dataSourceColName = new ArrayList<String>();
        dataSourceColIndex = new ArrayList<Integer>();

        RectLeft = l;
        RectTop = t;
        RectRight = RectLeft + w;
        RectBottom = RectTop + h;
        scale = s;

        // 实际类型
        switch (_type) {
            case BARCODE1D:
                Title = "一维码";
                break;
            case BARCODE2D:
                Title = "二维码";
                break;
            case IMAGE:
                Title = "图片";
                break;
            case LINE:
                Title = "线条";
                break;
            case TABLE:
                Title = "表格";
                break;
            case TEXT:
                Title = "文本";
                break;
            case SHAPE:
                Title = "形状";
                break;
            case LOGO:
                Title = "图标";
                break;
        }
    }


    // 元素宽度
    public float RWidth() {
        // Width and height are in pixels at the current scale.
        return RectRight - RectLeft;
    }

    // 元素高度
    public float RHeight() {
        return RectBottom - RectTop;
    }

    // 从XML中读取属性信息 ,基类方法
    public void fromXml(Node infoNode)
    {
        // 取出所有的子节点，作为元素的属性数据
        // 按字段名来读取
        NodeList subKidsNodes = infoNode.getChildNodes();
        // Each child node is tried as a field name. Text nodes and unknown names match no label
        // and change nothing, and a parse exception is logged so the remaining children still
        // load.
        for (int j = 0; j < subKidsNodes.getLength(); j++) {
            Node kindNode = subKidsNodes.item(j);
            try {
                FieldValue.setValue(this, kindNode.getNodeName(), kindNode.getTextContent());
            } catch (Exception e)
            {
                Clog.d("FROMXML",e.getMessage());
            }
        }

        // 如果没有内容的画，默认赋值
        if( TextUtils.isEmpty(content)){
            // Applied after loading, so a file with no content element, or an empty one, still has
            // text to render.
            content = "1234567890";
        }

        // The pixel rectangle is computed first, at offset 0,0. eval_preview is then called with a
        // null row, which makes a data-source element read row 0 of GDatasrc.
        setRect(0,0);

        // 先生成预览数据
        data =eval_preview(null);

        // buildBitmap is called last, once the rectangle and data are in place.
        buildBitmap();
    }

    // 把自己的属性写到XML中 ,基类方法
    public Element toXml(Document doc, Node fromNode) {

        //描述View的布局参数
        ElementLeft = Utils.Px2MM(RectLeft) / scale;
        // These lines invert setRect with a zero offset. For example, RectLeft 200 px at scale 2
        // stores Px2MM(200) / 2 mm.
        ElementTop = Utils.Px2MM(RectTop) / scale;

        // 大小按缩放比例计算出所谓的物理大小
        ElementWidth = Utils.Px2MM(RWidth()) / scale;
        ElementHeight = Utils.Px2MM(RHeight()) / scale;

        // 子元素

        Element toXmlNode = doc.createElement("element");
        // The element node is appended first, and the fields then become its children.
        fromNode.appendChild(toXmlNode);

        // 属性
        toXmlNode.setAttribute("type", String.valueOf(type.ordinal()));

        // The enum ordinal goes into an attribute, while saveFields writes every annotated field,
        // etype included, as a child element.
        FieldValue.saveFields(doc,toXmlNode,this);

        return toXmlNode;
    }

    // 是否竖向
    public boolean isVertical() {
        // Only 0, 2 and 180 count as horizontal; 90, 270, 1 and any other value count as vertical.
        return Rotation != 0 && Rotation != 2 && Rotation != 180;
    }

    // 计算在画布上的尺寸
    // 由元素原始的（文件记录），大小来决定
    public void setRect(int x, int y)
    {
        //描述View的布局参数
        RectLeft = Utils.MM2Px(ElementLeft) * scale + x;
        // Millimetres become pixels times scale plus the offset. For example, ElementLeft 10 mm at
        // scale 2 with x = 5 gives MM2Px(10) * 2 + 5.
        RectTop = Utils.MM2Px(ElementTop) * scale + y;

        // 大小按缩放比例计算出所谓的物理大小
        RectRight = RectLeft + Utils.MM2Px(ElementWidth) * scale;
        // Right and bottom add the scaled size to the already offset left and top, so the offset
        // is applied only once.
        RectBottom = RectTop + Utils.MM2Px(ElementHeight) * scale;

    }

    // 显示图元信息
    public String getInfo() {
        // Builds several lines of text: the type's display name, id, pixel position, pixel size
        // and the raw Rotation value, with numbers formatted by formatDouble2.
        String msg = type.getName() + "\n";
        msg += "元素：" + id + "\n";
        msg += "位置：" + KMString.formatDouble2(RectLeft) + "," + KMString.formatDouble2(RectTop) + "\n";
        msg += "尺寸：" + KMString.formatDouble2(RWidth()) + "," + KMString.formatDouble2(RHeight()) + "\n";
        msg += "方向：" + String.valueOf(Rotation);
        return msg;
    }

    // 旋转90度
    public void rotate90()
    {
        // Steps 0, 90, 180, 270 and back to 0. Codes 1 and 2 advance as 90 and 180 do, and any
        // other value resets to 0.
        switch (Rotation)
        {
            case 0:
                Rotation = 90;
                break;
            case 1:
            case 90:
                Rotation = 180;
                break;
            case 2:
            case 180:
                Rotation = 270;
                break;
            case 270:
                Rotation = 0;
                break;
            default:
                Rotation = 0;
                break;
        }
    }

    public boolean needContent()
    {
        // True only for one- and two-dimensional barcodes and text.
        return  ( type == ELEMENTTYPE.BARCODE1D||type == ELEMENTTYPE.BARCODE2D ||
                type == ELEMENTTYPE.TEXT   );
    }

    // 控制点位图
    protected static Bitmap pureBitmap, puhBitmap, puvBitmap, puBitmap;

    // 描画自己，仅描画边框和选择的控制点
    public void draw(Canvas paramCanvas)
    {
        // 被选择了，画个框框
        if (isselected)
        {
            // Nothing is drawn unless the element is selected; the frame is a red, dashed, 1-pixel
            // stroke.
            Paint pr = new Paint();
            pr.setAntiAlias(true);
            pr.setColor(Color.RED);
            pr.setStyle(Paint.Style.STROKE);
            pr.setStrokeWidth(1);
            // 创建一个虚线
            pr.setPathEffect(new DashPathEffect(new float[] { 20, 10, 5, 10 },
                    1));
            // The frame sits 0.5 mm outside the element on every side, and the handles below are
            // sized from dt = 2 * delt.
            float delt = Utils.MM2Px(0.5f);      // 向外延伸0.5毫米

            if (type == ELEMENTTYPE.BARCODE1D)
            {
                paramCanvas.drawRect(RectLeft - delt, RectTop - delt, RectRight
                        + delt, RectBottom + delt, pr);

                // A locked barcode shows the frame only, with no handles to drag.
                if(isLock==1) return;

                // 右侧和底部两个控制点
                float dt = 2 * delt;
                Paint pb = new Paint();         // 放大缩小的位图画笔
                pb.setAntiAlias(true);
                pb.setColor(Color.RED);
                pb.setTextSize(10);

                // 右外边沿 -中 右
                RectF desthr = new RectF(RectRight - dt/2, (RectBottom -RectTop)/2+RectTop-dt, RectRight + dt * 3/2,
                        RectTop + (RectBottom-RectTop)/2+dt);

                // 底边 -中-下
                RectF destvr = new RectF(RectLeft +(RectRight - RectLeft)/2-dt, RectBottom- dt/2, RectLeft+(RectRight - RectLeft)/2+dt,
                        RectBottom + dt * 3/2);

                // The right handle spans RectRight - dt/2 to RectRight + 3dt/2 and dt above and
                // below the vertical centre; the bottom handle is the same shape, centred on the
                // bottom edge. puhBitmap and puvBitmap must be assigned before a selected,
                // unlocked barcode is drawn.
                int w = puhBitmap.getWidth();
                int h = puhBitmap.getHeight();
                paramCanvas.drawBitmap(puhBitmap, new Rect(0, 0, w, h),
                        desthr, null);

                w = puvBitmap.getWidth();
                h = puvBitmap.getHeight();
                paramCanvas.drawBitmap(puvBitmap, new Rect(0, 0, w, h),
                        destvr, null);
            }
            else
            {
                paramCanvas.drawRect(RectLeft - delt, RectTop - delt, RectRight
                        + delt, RectBottom + delt, pr);    //框框

                // A locked element of any other type shows the frame only.
                if(isLock==1) return;

                // 右下角一个控制点
                float dt = 2 * delt;
                // A single 2dt square handle is centred on the bottom-right corner; puBitmap must
                // be assigned before this runs.
                RectF destr = new RectF(RectRight - dt, RectBottom - dt, RectRight + dt,
                        RectBottom + dt);  // 位图角标
                int w = puBitmap.getWidth();
                int h = puBitmap.getHeight();
                paramCanvas.drawBitmap(puBitmap, new Rect(0, 0, w, h), destr,
                        null);
            }
        }
    }

    // 将显示尺寸（点为单位）转换成实际尺寸（毫米为单位）
    float sizeToReal(float real)
    {
        // sizeToReal and sizeToShow are inverses: one converts pixels to millimetres and divides
        // out scale, the other converts back and multiplies by it.
        return Utils.Px2MM(real) / scale;
    }

    // 将实际尺寸（毫米为单位）转换成显示尺寸（点为单位）
    float sizeToShow(float real)
    {
        return Utils.MM2Px(real) * scale;
    }

    public float changeScale(float old, float s2)
    {
        // For example, 100 px at scale 2 becomes 100 / 2 * 1 = 50 px at scale 1.
        return old / scale * s2;		// 按新比例换算尺寸
    }

    // 重新设定比例后，要求重构该位图
    public void changeScale(float s)
    {
        // The rectangle is rescaled before scale is replaced, because the two-argument changeScale
        // divides by the current scale. The bitmap is rebuilt last, at the new size.
        RectLeft = changeScale(RectLeft, s);
        RectRight = changeScale(RectRight, s);
        RectTop = changeScale(RectTop, s);
        RectBottom = changeScale(RectBottom, s);
        RWidth();
        scale = s;
        buildBitmap();

    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // 生成元素内容的相关函数
    ////////////////////////////////////////////////////////////////////////////////////

    // 打印时生成内容
    public String eval_print(DataRow row) {
        // With isPrint true, serial generation receives the print flag and an empty data-source
        // result stays empty.
        return eval_do(formatContent,content,dataSourceColIndex,dataSourceColName,row,true);
    }

    // 预览或显示时生成内容
    public String eval_preview(DataRow row) {
        // With isPrint false, an empty data-source result is shown as 无数据.
        return eval_do(formatContent,content,dataSourceColIndex,dataSourceColName,row,false);
    }

    public String eval_do(String format, String content, List<Integer> colIndex, List<String> colName, DataRow row,boolean isPrint) {

        // Assignments to content in this method change only the parameter, so the content field
        // stays as it was and the result is just returned.
        switch (dataType) {
            case DATASOURCE_TYPE:
                Log.v("KKK","替换数据："+content+"-"+formatContent+ KMString.ListStrToStr(dataSourceColName));
                if( row!= null){
                    Log.v("KKK","有数据集"+row.get("F1"));

                }
                // With a format, the text starts from it and each {{column}} is replaced; without
                // one, it starts empty and cell values are appended.
                if (format.length() > 0 )
                    content = format;
                else
                    content = "";
                // For example, format "No.{{F1}}" with F1 = "7" gives "No.7". With no format,
                // columns F1 and F2 holding "a" and "b" give "ab".
                if (colName.size() > 0) {      // 更新原始内容
                    for (String cell : colName) {
                        String newStr = "";
                        if( row != null){
                            // Given a row, the cell comes from it; with a null row, as in fromXml,
                            // it comes from row 0 of GDatasrc.
                            newStr = row.get(cell);
                        }else{
                            newStr = GDatasrc.getrowcell(0,cell);
                        }
                        // 有格式时替换占位符，否则直接拼接
                        if (format.length() > 0)
                            content = content.replace("{{"+cell+"}}",newStr);
                        else
                            content += newStr;
                    }
                }
                // Only a preview turns an empty result into 无数据; a print keeps the empty string.
                if (content.equals("") && !isPrint )
                    content = "无数据";
                break;
            case  SERIAL_TYPE:         // 序号
                // The serial name, format, position and print flag all go unchanged to
                // KMString.getSerialID.
                content = mkSerial(serialName,serialFormat,serialPos,isPrint);
                Clog.d("KKK",serialName+"/"+serialFormat+"/"+serialPos+"/"+content);
                break;
            case  DATETIME_TYPE:       // 日期时间
                content = mkDateStr(datetimeAttr);
                break;
            case  USERINFO_TYPE:       // 用户信息
                content = mkUserInfo(userinfoAttr);
                break;
            case  DEVICEINFO_TYPE:     // 设备信息
                content = mkDeviceInfo(deviceinfoAttr);
                break;
            case  KEYCODE_TYPE:        // 密码
                content = mkKeyStr();
                break;
            // Constant, expression and unknown types return the content argument as given.
            default:
                break;
        }
        return content;
    }

    // 用户信息属性
    private String mkUserInfo(int userinfoAttr) {

        // Returns one of two fixed strings, depending only on whether userinfoAttr is zero.
        String msg = "";
        if( userinfoAttr != 0 ){
            msg = "USERNAME1111";
        }else{
            msg = "USERID01234";
        }
        return msg;
    }

    // 设备信息属性
    private String mkDeviceInfo(int deviceinfoAttr) {

        String msg = "";
        // Codes 0 and 1 read identifiers from Ctm, 2 to 4 format Cloc location values to four
        // decimals, and 5 and 6 give the model and SDK level; other codes leave the empty string.
        switch (deviceinfoAttr) {
            case 0: // 设备ICCID
                msg = Ctm.geticcid();
                break;
            case 1:// 设备IMSI
                msg = Ctm.getimsi();
                break;
            case 2:// 经度
                msg = KMString.formatDouble4(Cloc.getlongitude() );
                break;
            case 3://  纬度
                msg = KMString.formatDouble4(Cloc.getLatitude());
                break;
            case 4: // 海拔
                msg = KMString.formatDouble4(Cloc.getaltitude());
                break;
            case 5:   // 设备型号
                msg = Ctm.getModel();
                break;
            case 6: // 设备SDK
                msg = Ctm.getSDKLevel();
                break;
        }
        return msg;
    }

    // 日期实际输出
    private String mkDateStr(int datetimeAttr){

        // Codes 0 to 5 pick a date, time or long date-time generator, and anything else falls to
        // genDatetime.
        switch (datetimeAttr){
            case  0:
                return KMString.genDate();
            case  1:
                return KMString.genMiddleDate();
            case  2:
                return KMString.genShortDate();
            case  3:
                return KMString.genTime();
            case  4:
                return KMString.genShortTime();
            case  5:
                return KMString.genLongDatetime();
            default:
                return KMString.genDatetime();
        }
    }

    // 产生序号
    private String mkSerial(String serialName, String serialFormat, int serialPos,boolean isPrint)
    {
        return KMString.getSerialID(serialName, serialFormat, serialPos,isPrint);
    }

    // 数据类型名称
    public String datatypeName() {

        // Display name for dataType; EXPRESSION_TYPE and unknown codes share the default name.
        switch ( dataType ) {
            case CONSTANT_TYPE:
                return "常量";
            case DATASOURCE_TYPE:
                return "数据源";
            case SERIAL_TYPE:
                return "序号";
            case DATETIME_TYPE:
                return "日期时间";
            case USERINFO_TYPE:
                return "用户信息";
            case DEVICEINFO_TYPE:
                return "设备信息";
            case KEYCODE_TYPE:
                return "密码";
            default:
                return "其他";
        }
    }

    // 密码内容
    private String mkKeyStr() {
        // Returns the same fixed string every time, whatever the element's fields hold.
        return "KEY#JJ(FHH";
    }

    /////////////////////////////////////////////////////////////////////////////////
    // 绘制内容实现部分，由子类重载
    //////////////////////////////////////////////////////////////////////////
    // 创建Bitmap
    public void buildBitmap()
    {

    }

    // 在制定Canvas中，作预览
    public void drawPreView(Canvas canvas,String data, LabelEntity labelEntity) {
        // 基类什么都不做
    }

}
