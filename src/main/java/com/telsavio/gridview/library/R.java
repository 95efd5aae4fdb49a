package com.telsavio.gridview.library;

public final class R {
    public static final class color {
        public static final int dark_red = 0x7f0d0033;
        public static final int red = 0x7f0d0069;
    }
    public static final class drawable {
        public static final int ic_launcher = 0x7f02017a;
        public static final int text_view_background_selector = 0x7f020242;
        public static final int item_divider_horizontal = 0x7f0201ba;
        public static final int item_divider_vertical = 0x7f0201bb;
    }
    public static final class string {
        public static final int app_name = 0x7f0700a4;
        public static final int menu_settings = 0x7f0700ef;
        public static final int title_activity_main = 0x7f07015a;
        
        // constants for news item
        public static final int date = 0x7f0700bb;
        public static final int title = 0x7f070156;
        public static final int desc = 0x7f0700c0;
        public static final int linkText = 0x7f0700ed;
        public static final int linkLabel = 0x7f0700ec;
        
        public static final int hello_world = 0x7f0700c7;
        public static final int loading = 0x7f0700ee;
    }
}
