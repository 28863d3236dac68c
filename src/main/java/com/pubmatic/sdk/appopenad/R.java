package com.pubmatic.sdk.appopenad;

public final class R {

    public static final class animator {
        public static int pob_progress_animator = 2130837510;

        private animator() {
        }
    }

    public static final class color {
        public static int pob_app_name_text_color = 2131099824;
        public static int pob_app_open_header_bg = 2131099825;
        public static int pob_background_white = 2131099826;
        public static int pob_button_background = 2131099827;
        public static int pob_button_pressed = 2131099828;
        public static int pob_content_background = 2131099829;
        public static int pob_custom_page_background_color = 2131099833;
        public static int pob_forward_arrow_blue = 2131099834;
        public static int pob_forward_arrow_color = 2131099835;
        public static int pob_forward_text_color = 2131099836;
        public static int pob_forward_text_gray = 2131099837;
        public static int pob_semi_transparent_color = 2131099844;
        public static int pob_spinner_background = 2131099846;

        private color() {
        }
    }

    public static final class dimen {
        public static int pob_app_icon_margin_end = 2131165468;
        public static int pob_app_icon_size = 2131165469;
        public static int pob_app_name_max_width = 2131165470;
        public static int pob_app_name_text_size = 2131165471;
        public static int pob_content_padding = 2131165476;
        public static int pob_continue_text_margin_end = 2131165477;
        public static int pob_continue_text_size = 2131165478;
        public static int pob_forward_arrow_margin_end = 2131165548;
        public static int pob_forward_arrow_size = 2131165549;
        public static int pob_forward_btn_margin_start = 2131165550;
        public static int pob_forward_btn_padding_end = 2131165551;
        public static int pob_forward_btn_padding_start = 2131165552;
        public static int pob_forward_btn_size = 2131165553;
        public static int pob_header_bottom_margin = 2131165554;
        public static int pob_header_height = 2131165555;
        public static int pob_header_item_spacing = 2131165556;
        public static int pob_header_left_corner_radius = 2131165557;
        public static int pob_header_padding = 2131165558;
        public static int pob_header_padding_start = 2131165559;
        public static int pob_header_right_corner_radius = 2131165560;
        public static int pob_header_width = 2131165561;
        public static int pob_loading_indicator_margin_end = 2131165575;
        public static int pob_vector_icon_height = 2131165593;
        public static int pob_vector_icon_width = 2131165594;
        public static int pob_webview_corner_radius = 2131165595;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int pob_circular_progress_drawable = 2131231093;
        public static int pob_header_rounded_background = 2131231098;
        public static int pob_ic_forward_arrow_blue = 2131231106;
        public static int pob_webview_rounded_background = 2131231120;

        private drawable() {
        }
    }

    public static final class id {
        public static int pob_app_icon = 2131362125;
        public static int pob_app_name = 2131362126;
        public static int pob_app_open_forward_btn = 2131362127;
        public static int pob_app_open_forward_icon = 2131362128;
        public static int pob_content_container = 2131362130;
        public static int pob_continue_to_app = 2131362131;
        public static int pob_header_action_container = 2131362143;
        public static int pob_header_container = 2131362144;
        public static int pob_loading_indicator = 2131362151;

        private id() {
        }
    }

    public static final class layout {
        public static int pob_app_open_ad_container = 2131558504;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131886117;
        public static int pob_app_icon_description = 2131886311;
        public static int pob_continue_to_app = 2131886312;
        public static int pob_forward_button_description = 2131886313;
        public static int pob_loading_progress_description = 2131886314;

        private string() {
        }
    }

    private R() {
    }
}
