package com.wt.calendar_card;

public final class R {

    public static final class color {
        public static final int grid_bg = 2131034112;
        public static final int grid_border = 2131034113;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131099648;
        public static final int activity_vertical_margin = 2131099649;
    }

    public static final class drawable {
        public static final int card_grid_bg = 2130837535;
        public static final int card_item_bg = 2130837536;
        public static final int ic_launcher = 2130837559;
        public static final int next_month = 2130837624;
        public static final int previous_month = 2130837635;
    }

    public static final class id {
        public static final int cardDay1 = 2131296286;
        public static final int cardDay2 = 2131296287;
        public static final int cardDay3 = 2131296288;
        public static final int cardDay4 = 2131296289;
        public static final int cardDay5 = 2131296290;
        public static final int cardDay6 = 2131296291;
        public static final int cardDay7 = 2131296292;
        public static final int cardDays = 2131296285;
        public static final int cardGrid = 2131296293;
        public static final int cardTitle = 2131296283;
        public static final int top_layout = 2131296281;
        public static final int top_next = 2131296284;
        public static final int top_prev = 2131296282;
    }

    public static final class layout {
        public static final int card_cell = 2130903045;
        public static final int card_item_simple = 2130903046;
        public static final int card_row = 2130903047;
        public static final int card_view = 2130903048;
    }

    public static final class string {
        public static final int app_name = 2131165184;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131230720;
        public static final int AppTheme = 2131230721;
        public static final int CalendarCard = 2131230722;
        public static final int CalendarCard_Cell = 2131230728;
        public static final int CalendarCard_Day = 2131230725;
        public static final int CalendarCard_Days = 2131230726;
        public static final int CalendarCard_Grid = 2131230727;
        public static final int CalendarCard_Root = 2131230723;
        public static final int CalendarCard_Title = 2131230724;
    }
}
