package tiny.lib.root;

public final class R {
    private R() {
        // Private to prevent instantiation
    }

    public static final class style {
        public static final int Widget_Compat_NotificationActionContainer = 2131689880;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131689756;
        public static final int TextAppearance_Compat_Notification_Info = 2131689754;
        public static final int TextAppearance_Compat_Notification_Time = 2131689759;
        public static final int TextAppearance_Compat_Notification = 2131689753;
        public static final int TextAppearance_Compat_Notification_Title = 2131689761;
        public static final int Widget_Compat_NotificationActionText = 2131689881;

        private style() {
        }

    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131624287;

        private string() {
        }

    }

    public static final class styleable {
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_font = 3;
        public static final int[] FontFamily = new int[]{
                R.attr.fontProviderAuthority,
                R.attr.fontProviderCerts,
                R.attr.fontProviderFetchStrategy,
                R.attr.fontProviderFetchTimeout,
                R.attr.fontProviderPackage,
                R.attr.fontProviderQuery
        };
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamilyFont_android_font = 0;
        public static final int[] FontFamilyFont = new int[]{
                android.R.attr.font,
                android.R.attr.fontWeight,
                android.R.attr.fontStyle,
                R.attr.font,
                R.attr.fontStyle,
                R.attr.fontWeight
        };
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int FontFamily_fontProviderFetchTimeout = 3;

        private styleable() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131296382;
        public static final int notification_template_icon_group = 2131296391;
        public static final int notification_template_custom_big = 2131296390;
        public static final int notification_action_tombstone = 2131296383;
        public static final int notification_template_part_chronometer = 2131296395;
        public static final int notification_template_part_time = 2131296396;

        private layout() {
        }

    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131230734;

        private integer() {
        }
    }

    public static final class id {
        public static final int action_image = 2131165201;
        public static final int action_container = 2131165198;
        public static final int actions = 2131165208;
        public static final int info = 2131165298;
        public static final int chronometer = 2131165244;
        public static final int tag_transition_group = 2131165588;
        public static final int forever = 2131165283;
        public static final int text = 2131165589;
        public static final int title = 2131165600;
        public static final int async = 2131165224;
        public static final int italic = 2131165302;
        public static final int normal = 2131165475;
        public static final int action_text = 2131165207;
        public static final int right_side = 2131165527;
        public static final int text2 = 2131165591;
        public static final int line3 = 2131165327;
        public static final int right_icon = 2131165526;
        public static final int line1 = 2131165326;
        public static final int blocking = 2131165232;
        public static final int time = 2131165598;
        public static final int icon_group = 2131165291;
        public static final int icon = 2131165289;
        public static final int action_divider = 2131165200;
        public static final int notification_main_column = 2131165478;
        public static final int notification_main_column_container = 2131165479;
        public static final int notification_background = 2131165477;

        private id() {
        }

    }

    public static final class drawable {
        public static final int notification_action_background = 2131100073;
        public static final int notification_tile_bg = 2131100083;
        public static final int notification_bg = 2131100074;
        public static final int notification_icon_background = 2131100080;
        public static final int notification_template_icon_low_bg = 2131100082;
        public static final int notification_bg_normal = 2131100078;
        public static final int notification_bg_low_pressed = 2131100077;
        public static final int notification_bg_low_normal = 2131100076;
        public static final int notification_bg_low = 2131100075;
        public static final int notification_bg_normal_pressed = 2131100079;
        public static final int notify_panel_notification_icon_bg = 2131100084;
        public static final int notification_template_icon_bg = 2131100081;

        private drawable() {
        }

    }

    public static final class dimen {
        public static final int notification_small_icon_size_as_large = 2131034311;
        public static final int notification_top_pad = 2131034313;
        public static final int notification_content_margin_start = 2131034303;
        public static final int notification_subtext_size = 2131034312;
        public static final int notification_action_icon_size = 2131034300;
        public static final int notification_media_narrow_margin = 2131034307;
        public static final int compat_control_corner_material = 2131034207;
        public static final int compat_button_inset_horizontal_material = 2131034203;
        public static final int notification_large_icon_height = 2131034304;
        public static final int compat_button_padding_vertical_material = 2131034206;
        public static final int notification_big_circle_margin = 2131034302;
        public static final int notification_main_column_padding_top = 2131034306;
        public static final int notification_right_icon_size = 2131034308;
        public static final int compat_button_padding_horizontal_material = 2131034205;
        public static final int notification_small_icon_background_padding = 2131034310;
        public static final int notification_large_icon_width = 2131034305;
        public static final int notification_top_pad_large_text = 2131034314;
        public static final int notification_right_side_padding_top = 2131034309;
        public static final int compat_button_inset_vertical_material = 2131034204;
        public static final int notification_action_text_size = 2131034301;

        private dimen() {
        }

    }

    public static final class color {
        public static final int notification_icon_bg_color = 2130968704;
        public static final int ripple_material_light = 2130968720;
        public static final int notification_action_color_filter = 2130968703;
        public static final int secondary_text_default_material_light = 2130968722;

        private color() {
        }
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130903040;

        private bool() {
        }
    }

    public static final class attr {
        public static final int fontProviderFetchTimeout = 2130837743;
        public static final int fontProviderQuery = 2130837745;
        public static final int fontStyle = 2130837746;
        public static final int fontProviderAuthority = 2130837740;
        public static final int fontProviderPackage = 2130837744;
        public static final int fontProviderCerts = 2130837741;
        public static final int fontWeight = 2130837747;
        public static final int font = 2130837738;
        public static final int fontProviderFetchStrategy = 2130837742;

        private attr() {
        }
    }
}
