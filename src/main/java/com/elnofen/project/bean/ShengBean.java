/*
 * Nested place data for a picker: each entry's name is its picker text, and it holds named
 * sub-entries, each with a list of strings.
 */
package com.elnofen.project.bean;

import com.contrarywind.interfaces.IPickerViewData;

import java.util.List;

public class ShengBean implements IPickerViewData{

    public String name;
    public List<Shi> city;

    public static class Shi {
        public String name;
        public List<String> area;
    }

    @Override
    public String getPickerViewText() {
        return name;
    }
}
