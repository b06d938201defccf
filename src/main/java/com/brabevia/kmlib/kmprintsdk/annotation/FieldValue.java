/*
 * Copies values between an object's public fields marked with LabelAnnotation and their text form.
 * The annotation's name is the key, and its type string picks the conversion. setValue is the read
 * path: it parses one named text value into the matching field. saveFields is the write path: it
 * turns every annotated field into a child element of a DOM node. Both switches use the same type
 * strings, and each type goes through a KMString, Base64 or parse helper on either side.
 */
package com.brabevia.kmlib.kmprintsdk.annotation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.utils.Base64Utils;

import java.lang.reflect.Field;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FieldValue {

    // 赋值
    public static void setValue(Object obj, String fieldname, String value) throws Exception {
        // 获取类的所有变量
        Field[] fs = obj.getClass().getFields();
        // getFields returns public fields only, inherited ones included, so non-public fields can
        // never be matched by a label name.
        for (int i = 0; i < fs.length; i++) {
            Field f = fs[i];
            // 获取字段中包含LabelAnnotation的注解
            LabelAnnotation fd = f.getAnnotation(LabelAnnotation.class);
            // 如果字段为注解需要的字段，则取出该字段的注解
            if (fd != null) {
                // 取出字段名称
                String labelName = fd.name();
                String labelType = fd.type();
                // The first field in getFields order whose label name matches is set, and the
                // method returns right after the switch. A type string not listed below also ends
                // the search without setting anything.
                if (labelName.equals(fieldname)) {
                    switch (labelType) {
                        case "String":
                            f.set(obj, value);
                            break;
                        case "UTF8String":
                            f.set(obj, KMString.byteStringToString(value, "UTF-8"));
                            break;
                        case "IMAGE":
                            // An empty image string stores null and skips the return, unlike every
                            // other case. The loop then goes on, so a later field with the same
                            // label name can also be set.
                            if (TextUtils.isEmpty(value)) {
                                f.set(obj, null);
                                // 空图片时继续查找其余字段
                                continue;
                            } else {
                                // The text is decoded as Base64 with default flags.
                                // BitmapFactory.decodeByteArray returns null when the bytes are
                                // not an image, and that null is what gets stored.
                                byte[] byteArray = Base64.decode(value, Base64.DEFAULT);
                                Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                                f.set(obj, bitmap);
                            }
                            break;
                        case "Float":
                            // A malformed number throws NumberFormatException out of setValue.
                            // fromXml catches and logs it per child node, so the field keeps its
                            // previous value.
                            f.set(obj, Float.parseFloat(value));
                            break;
                        case "Integer":
                            f.set(obj, Integer.parseInt(value));
                            break;
                        case "Boolean":
                            // Boolean.parseBoolean yields true only for "true" in any letter case;
                            // any other text, null included, yields false.
                            f.set(obj, Boolean.parseBoolean(value));
                            break;
                        case "ListInt":
                            f.set(obj, KMString.StrToIntList(value));
                            break;
                        case "ListFloat":
                            f.set(obj, KMString.StrToFloatList(value));
                            break;
                        case "ListString":
                            f.set(obj, KMString.StrToStrList(value));
                            break;
                    }
                    return;
                }
            }
        }

    }

    // 把字段值写入XML
    public static void saveFields(Document doc, Node fromNode, Object obj) {
        // 获取类的所有变量
        Field[] fs = obj.getClass().getFields();
        for (int i = 0; i < fs.length; i++) {
            Field f = fs[i];
            // 获取字段中包含LabelAnnotation的注解
            LabelAnnotation fd = f.getAnnotation(LabelAnnotation.class);
            // 如果字段为注解需要的字段，则取出该字段的注解
            if (fd != null) {
                String valueStr;
                // 取出字段名称
                String labelName = fd.name();
                String labelType = fd.type();
                String defStr = fd.def();
                // 取出字段值
                try {
                    // Each field is handled in its own try, so an exception on one field is
                    // printed and the remaining fields are still written.
                    Object value = f.get(obj);
                    // A null field value writes no element at all, whatever its type.
                    if (value != null) {
                        // 按类型把字段值转换成字符串
                        switch (labelType) {
                            case "String":
                                valueStr = value.toString();
                                break;
                            case "UTF8String":
                                valueStr = KMString.stringToByteString(value.toString(), "UTF-8");
                                break;
                            case "IMAGE":
                                valueStr = Base64Utils.bitmapToBase64((Bitmap) value, false);
                                break;
                            case "Float":
                                // The numeric and boolean cases read the field again through the
                                // primitive getter rather than converting the boxed value.
                                valueStr = String.valueOf(f.getFloat(obj));
                                break;
                            case "Integer":
                                valueStr = String.valueOf(f.getInt(obj));
                                break;
                            case "Boolean":
                                valueStr = String.valueOf(f.getBoolean(obj));
                                break;
                            case "ListInt":
                                valueStr = KMString.ListIntToStr((List<Integer>) value);
                                break;
                            case "ListFloat":
                                valueStr = KMString.ListFloatToStr((List<Float>) value);
                                break;
                            case "ListString":
                                valueStr = KMString.ListStrToStr((List<String>) value);
                                break;
                            // A type string not in this list skips the field entirely, so it is
                            // never written.
                            default:
                                continue;
                        }
                        // 与默认值相同时不写入
                        if (!valueStr.equals(defStr)) {
                            // Each element takes the label name as its tag and the converted
                            // string as its text, and is appended under fromNode in field order.
                            Element e = doc.createElement(labelName);
                            e.setTextContent(valueStr);
                            fromNode.appendChild(e);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
