package com.itheima.wheelpicker;

/**
 * Wrapper class for the resources.
 */
public final class R {
    private R() {}

    public static final class array {
        public static final int WheelArrayDefault = 0x7f030000;
        public static final int WheelArrayWeek = 0x7f030001;

        private array() {}
    }

    public static final class attr {
        public static final int wheel_atmospheric = 0x7f04025b;
        public static final int wheel_curtain = 0x7f04025c;
        public static final int wheel_curtain_color = 0x7f04025d;
        public static final int wheel_curved = 0x7f04025e;
        public static final int wheel_cyclic = 0x7f04025f;
        public static final int wheel_data = 0x7f040260;
        public static final int wheel_indicator = 0x7f040261;
        public static final int wheel_indicator_color = 0x7f040262;
        public static final int wheel_indicator_size = 0x7f040263;
        public static final int wheel_item_align = 0x7f040264;
        public static final int wheel_item_space = 0x7f040265;
        public static final int wheel_item_text_color = 0x7f040266;
        public static final int wheel_item_text_size = 0x7f040267;
        public static final int wheel_maximum_width_text = 0x7f040268;
        public static final int wheel_maximum_width_text_position = 0x7f040269;
        public static final int wheel_same_width = 0x7f04026a;
        public static final int wheel_selected_item_position = 0x7f04026b;
        public static final int wheel_selected_item_text_color = 0x7f04026c;
        public static final int wheel_visible_item_count = 0x7f04026d;

        private attr() {}
    }

    public static final class dimen {
        public static final int WheelIndicatorSize = 0x7f070000;
        public static final int WheelItemSpace = 0x7f070001;
        public static final int WheelItemTextSize = 0x7f070002;
        public static final int WheelMargins = 0x7f070003;

        private dimen() {}
    }

    public static final class id {
        public static final int center = 0x7f0a0068;
        public static final int left = 0x7f0a0104;
        public static final int right = 0x7f0a0161;
        public static final int wheel_date_picker_day = 0x7f0a0225;
        public static final int wheel_date_picker_day_tv = 0x7f0a0226;
        public static final int wheel_date_picker_month = 0x7f0a0227;
        public static final int wheel_date_picker_month_tv = 0x7f0a0228;
        public static final int wheel_date_picker_year = 0x7f0a0229;
        public static final int wheel_date_picker_year_tv = 0x7f0a022a;

        private id() {}
    }

    public static final class layout {
        public static final int view_wheel_date_picker = 0x7f0d008f;

        private layout() {}
    }

    public static final class string {
        public static final int Day = 0x7f110000;
        public static final int Month = 0x7f110002;
        public static final int Year = 0x7f110005;

        private string() {}
    }

    public static final class styleable {
        public static final int WheelPicker_wheel_atmospheric = 0x00000000;
        public static final int WheelPicker_wheel_curtain = 0x00000001;
        public static final int WheelPicker_wheel_curtain_color = 0x00000002;
        public static final int WheelPicker_wheel_curved = 0x00000003;
        public static final int WheelPicker_wheel_cyclic = 0x00000004;
        public static final int WheelPicker_wheel_data = 0x00000005;
        public static final int WheelPicker_wheel_indicator = 0x00000006;
        public static final int WheelPicker_wheel_indicator_color = 0x00000007;
        public static final int WheelPicker_wheel_indicator_size = 0x00000008;
        public static final int WheelPicker_wheel_item_align = 0x00000009;
        public static final int WheelPicker_wheel_item_space = 0x0000000a;
        public static final int WheelPicker_wheel_item_text_color = 0x0000000b;
        public static final int WheelPicker_wheel_item_text_size = 0x0000000c;
        public static final int WheelPicker_wheel_maximum_width_text = 0x0000000d;
        public static final int WheelPicker_wheel_maximum_width_text_position = 0x0000000e;
        public static final int WheelPicker_wheel_same_width = 0x0000000f;
        public static final int WheelPicker_wheel_selected_item_position = 0x00000010;
        public static final int WheelPicker_wheel_selected_item_text_color = 0x00000011;
        public static final int WheelPicker_wheel_visible_item_count = 0x00000012;
        public static final int[] WheelPicker = {
            0x7f04025b, 0x7f04025c, 0x7f04025d, 0x7f04025e,
            0x7f04025f, 0x7f040260, 0x7f040261, 0x7f040262,
            0x7f040263, 0x7f040264, 0x7f040265, 0x7f040266,
            0x7f040267, 0x7f040268, 0x7f040269, 0x7f04026a,
            0x7f04026b, 0x7f04026c, 0x7f04026d
        };

        private styleable() {}
    }
}
