package com.velnelio.log;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int coordinatorLayoutStyle = 2130903043;
        public static final int font = 2130903046;
        public static final int fontProviderAuthority = 2130903047;
        public static final int fontProviderCerts = 2130903048;
        public static final int fontProviderFetchStrategy = 2130903049;
        public static final int fontProviderFetchTimeout = 2130903050;
        public static final int fontProviderPackage = 2130903051;
        public static final int fontProviderQuery = 2130903052;
        public static final int fontStyle = 2130903053;
        public static final int fontWeight = 2130903054;
        public static final int keylines = 2130903055;
        public static final int layout_anchor = 2130903056;
        public static final int layout_anchorGravity = 2130903057;
        public static final int layout_behavior = 2130903058;
        public static final int layout_dodgeInsetEdges = 2130903059;
        public static final int layout_insetEdge = 2130903060;
        public static final int layout_keyline = 2130903061;
        public static final int statusBarBackground = 2130903077;

        private attr() {
        }
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130968576;

        private bool() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131034144;
        public static final int notification_icon_bg_color = 2131034145;
        public static final int primary_text_default_material_dark = 2131034148;
        public static final int ripple_material_light = 2131034153;
        public static final int secondary_text_default_material_dark = 2131034154;
        public static final int secondary_text_default_material_light = 2131034155;

        private color() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131099649;
        public static final int compat_button_inset_vertical_material = 2131099650;
        public static final int compat_button_padding_horizontal_material = 2131099651;
        public static final int compat_button_padding_vertical_material = 2131099652;
        public static final int compat_control_corner_material = 2131099653;
        public static final int notification_action_icon_size = 2131099659;
        public static final int notification_action_text_size = 2131099660;
        public static final int notification_big_circle_margin = 2131099661;
        public static final int notification_content_margin_start = 2131099662;
        public static final int notification_large_icon_height = 2131099663;
        public static final int notification_large_icon_width = 2131099664;
        public static final int notification_main_column_padding_top = 2131099665;
        public static final int notification_media_narrow_margin = 2131099666;
        public static final int notification_right_icon_size = 2131099667;
        public static final int notification_right_side_padding_top = 2131099668;
        public static final int notification_small_icon_background_padding = 2131099669;
        public static final int notification_small_icon_size_as_large = 2131099670;
        public static final int notification_subtext_size = 2131099671;
        public static final int notification_top_pad = 2131099672;
        public static final int notification_top_pad_large_text = 2131099673;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2131165253;
        public static final int notification_bg = 2131165254;
        public static final int notification_bg_low = 2131165255;
        public static final int notification_bg_low_normal = 2131165256;
        public static final int notification_bg_low_pressed = 2131165257;
        public static final int notification_bg_normal = 2131165258;
        public static final int notification_bg_normal_pressed = 2131165259;
        public static final int notification_icon_background = 2131165260;
        public static final int notification_template_icon_bg = 2131165261;
        public static final int notification_template_icon_low_bg = 2131165262;
        public static final int notification_tile_bg = 2131165263;
        public static final int notify_panel_notification_icon_bg = 2131165264;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action_container = 2131230722;
        public static final int action_divider = 2131230723;
        public static final int action_image = 2131230724;
        public static final int action_text = 2131230725;
        public static final int actions = 2131230726;
        public static final int async = 2131230730;
        public static final int blocking = 2131230735;
        public static final int bottom = 2131230738;
        public static final int chronometer = 2131230748;
        public static final int content = 2131230754;
        public static final int end = 2131230765;
        public static final int forever = 2131230776;
        public static final int icon = 2131230835;
        public static final int icon_group = 2131230836;
        public static final int info = 2131230841;
        public static final int italic = 2131230843;
        public static final int left = 2131230846;
        public static final int line1 = 2131230848;
        public static final int line3 = 2131230850;
        public static final int none = 2131230868;
        public static final int normal = 2131230869;
        public static final int notification_background = 2131230870;
        public static final int notification_main_column = 2131230871;
        public static final int notification_main_column_container = 2131230872;
        public static final int right = 2131230891;
        public static final int right_icon = 2131230892;
        public static final int right_side = 2131230893;
        public static final int scrollView = 2131230894;
        public static final int start = 2131230902;
        public static final int tag_transition_group = 2131230907;
        public static final int text = 2131230908;
        public static final int text2 = 2131230909;
        public static final int time = 2131230914;
        public static final int title = 2131230916;
        public static final int top = 2131230917;

        private id() {
        }
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131296256;
        public static final int status_bar_notification_info_maxnum = 2131296257;

        private integer() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131361841;
        public static final int notification_action_tombstone = 2131361842;
        public static final int notification_template_custom_big = 2131361849;
        public static final int notification_template_icon_group = 2131361850;
        public static final int notification_template_part_chronometer = 2131361854;
        public static final int notification_template_part_time = 2131361855;

        private layout() {
        }
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131624510;

        private string() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131689478;
        public static final int TextAppearance_Compat_Notification_Info = 2131689479;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131689481;
        public static final int TextAppearance_Compat_Notification_Time = 2131689484;
        public static final int TextAppearance_Compat_Notification_Title = 2131689486;
        public static final int Widget_Compat_NotificationActionContainer = 2131689488;
        public static final int Widget_Compat_NotificationActionText = 2131689489;
        public static final int Widget_Support_CoordinatorLayout = 2131689490;

        private style() {
        }
    }

    public static final class styleable {
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] CoordinatorLayout = {R.attr.keylines,
                R.attr.statusBarBackground};
        public static final int[] CoordinatorLayout_Layout = {
                android.R.attr.layout_gravity, R.attr.layout_anchor,
                R.attr.layout_anchorGravity, R.attr.layout_behavior,
                R.attr.layout_dodgeInsetEdges, R.attr.layout_insetEdge,
                R.attr.layout_keyline};
        public static final int[] FontFamily = {R.attr.fontProviderAuthority,
                R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy,
                R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage,
                R.attr.fontProviderQuery};
        public static final int[] FontFamilyFont = {android.R.attr.font,
                android.R.attr.fontWeight, android.R.attr.fontStyle,
                R.attr.font, R.attr.fontStyle, R.attr.fontWeight};

        private styleable() {
        }
    }
}
