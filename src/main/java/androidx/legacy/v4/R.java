package androidx.legacy.v4;

public final class R {
   private R() {
   }

   public static final class attr {
      public static int alpha = 2130771968;
      public static int coordinatorLayoutStyle = 2130771969;
      public static int font = 2130771970;
      public static int fontProviderAuthority = 2130771971;
      public static int fontProviderCerts = 2130771972;
      public static int fontProviderFetchStrategy = 2130771973;
      public static int fontProviderFetchTimeout = 2130771974;
      public static int fontProviderPackage = 2130771975;
      public static int fontProviderQuery = 2130771976;
      public static int fontStyle = 2130771977;
      public static int fontVariationSettings = 2130771978;
      public static int fontWeight = 2130771979;
      public static int keylines = 2130771980;
      public static int layout_anchor = 2130771981;
      public static int layout_anchorGravity = 2130771982;
      public static int layout_behavior = 2130771983;
      public static int layout_dodgeInsetEdges = 2130771984;
      public static int layout_insetEdge = 2130771985;
      public static int layout_keyline = 2130771986;
      public static int statusBarBackground = 2130771987;
      public static int ttcIndex = 2130771988;

      private attr() {
      }
   }

   public static final class color {
      public static int notification_action_color_filter = 2130837510;
      public static int notification_icon_bg_color = 2130837511;
      public static int notification_material_background_media_default_color = 2130837512;
      public static int primary_text_default_material_dark = 2130837513;
      public static int ripple_material_light = 2130837514;
      public static int secondary_text_default_material_dark = 2130837515;
      public static int secondary_text_default_material_light = 2130837516;

      private color() {
      }
   }

   public static final class dimen {
      public static int compat_button_inset_horizontal_material = 2130903040;
      public static int compat_button_inset_vertical_material = 2130903041;
      public static int compat_button_padding_horizontal_material = 2130903042;
      public static int compat_button_padding_vertical_material = 2130903043;
      public static int compat_control_corner_material = 2130903044;
      public static int compat_notification_large_icon_max_height = 2130903045;
      public static int compat_notification_large_icon_max_width = 2130903046;
      public static int notification_action_icon_size = 2130903047;
      public static int notification_action_text_size = 2130903048;
      public static int notification_big_circle_margin = 2130903049;
      public static int notification_content_margin_start = 2130903050;
      public static int notification_large_icon_height = 2130903051;
      public static int notification_large_icon_width = 2130903052;
      public static int notification_main_column_padding_top = 2130903053;
      public static int notification_media_narrow_margin = 2130903054;
      public static int notification_right_icon_size = 2130903055;
      public static int notification_right_side_padding_top = 2130903056;
      public static int notification_small_icon_background_padding = 2130903057;
      public static int notification_small_icon_size_as_large = 2130903058;
      public static int notification_subtext_size = 2130903059;
      public static int notification_top_pad = 2130903060;
      public static int notification_top_pad_large_text = 2130903061;
      public static int subtitle_corner_radius = 2130903062;
      public static int subtitle_outline_width = 2130903063;
      public static int subtitle_shadow_offset = 2130903064;
      public static int subtitle_shadow_radius = 2130903065;

      private dimen() {
      }
   }

   public static final class drawable {
      public static int notification_action_background = 2130968579;
      public static int notification_bg = 2130968580;
      public static int notification_bg_low = 2130968581;
      public static int notification_bg_low_normal = 2130968582;
      public static int notification_bg_low_pressed = 2130968583;
      public static int notification_bg_normal = 2130968584;
      public static int notification_bg_normal_pressed = 2130968585;
      public static int notification_icon_background = 2130968586;
      public static int notification_template_icon_bg = 2130968587;
      public static int notification_template_icon_low_bg = 2130968588;
      public static int notification_tile_bg = 2130968589;
      public static int notify_panel_notification_icon_bg = 2130968590;

      private drawable() {
      }
   }

   public static final class id {
      public static int action0 = 2131034112;
      public static int action_container = 2131034113;
      public static int action_divider = 2131034114;
      public static int action_image = 2131034115;
      public static int action_text = 2131034116;
      public static int actions = 2131034117;
      public static int async = 2131034119;
      public static int blocking = 2131034120;
      public static int bottom = 2131034121;
      public static int cancel_action = 2131034122;
      public static int chronometer = 2131034126;
      public static int end = 2131034129;
      public static int end_padder = 2131034130;
      public static int forever = 2131034134;
      public static int icon = 2131034135;
      public static int icon_group = 2131034136;
      public static int info = 2131034137;
      public static int italic = 2131034138;
      public static int left = 2131034139;
      public static int line1 = 2131034140;
      public static int line3 = 2131034141;
      public static int media_actions = 2131034142;
      public static int none = 2131034143;
      public static int normal = 2131034144;
      public static int notification_background = 2131034145;
      public static int notification_main_column = 2131034146;
      public static int notification_main_column_container = 2131034147;
      public static int right = 2131034152;
      public static int right_icon = 2131034153;
      public static int right_side = 2131034154;
      public static int start = 2131034155;
      public static int status_bar_latest_event_content = 2131034156;
      public static int tag_transition_group = 2131034161;
      public static int tag_unhandled_key_event_manager = 2131034162;
      public static int tag_unhandled_key_listeners = 2131034163;
      public static int text = 2131034164;
      public static int text2 = 2131034165;
      public static int time = 2131034168;
      public static int title = 2131034169;
      public static int top = 2131034170;

      private id() {
      }
   }

   public static final class integer {
      public static int cancel_button_image_alpha = 2131099648;
      public static int status_bar_notification_info_maxnum = 2131099649;

      private integer() {
      }
   }

   public static final class layout {
      public static int notification_action = 2131165184;
      public static int notification_action_tombstone = 2131165185;
      public static int notification_media_action = 2131165186;
      public static int notification_media_cancel_action = 2131165187;
      public static int notification_template_big_media = 2131165188;
      public static int notification_template_big_media_custom = 2131165189;
      public static int notification_template_big_media_narrow = 2131165190;
      public static int notification_template_big_media_narrow_custom = 2131165191;
      public static int notification_template_custom_big = 2131165192;
      public static int notification_template_icon_group = 2131165193;
      public static int notification_template_lines_media = 2131165194;
      public static int notification_template_media = 2131165195;
      public static int notification_template_media_custom = 2131165196;
      public static int notification_template_part_chronometer = 2131165197;
      public static int notification_template_part_time = 2131165198;

      private layout() {
      }
   }

   public static final class string {
      public static int status_bar_notification_info_overflow = 2131296258;

      private string() {
      }
   }

   public static final class style {
      public static int TextAppearance_Compat_Notification = 2131361792;
      public static int TextAppearance_Compat_Notification_Info = 2131361793;
      public static int TextAppearance_Compat_Notification_Info_Media = 2131361794;
      public static int TextAppearance_Compat_Notification_Line2 = 2131361795;
      public static int TextAppearance_Compat_Notification_Line2_Media = 2131361796;
      public static int TextAppearance_Compat_Notification_Media = 2131361797;
      public static int TextAppearance_Compat_Notification_Time = 2131361798;
      public static int TextAppearance_Compat_Notification_Time_Media = 2131361799;
      public static int TextAppearance_Compat_Notification_Title = 2131361800;
      public static int TextAppearance_Compat_Notification_Title_Media = 2131361801;
      public static int Widget_Compat_NotificationActionContainer = 2131361804;
      public static int Widget_Compat_NotificationActionText = 2131361805;
      public static int Widget_Support_CoordinatorLayout = 2131361806;

      private style() {
      }
   }

   public static final class styleable {
      public static int ColorStateListItem_alpha = 2;
      public static int ColorStateListItem_android_alpha = 1;
      public static int ColorStateListItem_android_color = 0;
      public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
      public static int CoordinatorLayout_Layout_layout_anchor = 1;
      public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
      public static int CoordinatorLayout_Layout_layout_behavior = 3;
      public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
      public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
      public static int CoordinatorLayout_Layout_layout_keyline = 6;
      public static int CoordinatorLayout_keylines = 0;
      public static int CoordinatorLayout_statusBarBackground = 1;
      public static int FontFamilyFont_android_font = 0;
      public static int FontFamilyFont_android_fontStyle = 2;
      public static int FontFamilyFont_android_fontVariationSettings = 4;
      public static int FontFamilyFont_android_fontWeight = 1;
      public static int FontFamilyFont_android_ttcIndex = 3;
      public static int FontFamilyFont_font = 5;
      public static int FontFamilyFont_fontStyle = 6;
      public static int FontFamilyFont_fontVariationSettings = 7;
      public static int FontFamilyFont_fontWeight = 8;
      public static int FontFamilyFont_ttcIndex = 9;
      public static int FontFamily_fontProviderAuthority = 0;
      public static int FontFamily_fontProviderCerts = 1;
      public static int FontFamily_fontProviderFetchStrategy = 2;
      public static int FontFamily_fontProviderFetchTimeout = 3;
      public static int FontFamily_fontProviderPackage = 4;
      public static int FontFamily_fontProviderQuery = 5;
      public static int GradientColorItem_android_color = 0;
      public static int GradientColorItem_android_offset = 1;
      public static int GradientColor_android_centerColor = 7;
      public static int GradientColor_android_centerX = 3;
      public static int GradientColor_android_centerY = 4;
      public static int GradientColor_android_endColor = 1;
      public static int GradientColor_android_endX = 10;
      public static int GradientColor_android_endY = 11;
      public static int GradientColor_android_gradientRadius = 5;
      public static int GradientColor_android_startColor = 0;
      public static int GradientColor_android_startX = 8;
      public static int GradientColor_android_startY = 9;
      public static int GradientColor_android_tileMode = 6;
      public static int GradientColor_android_type = 2;
      public static int[] ColorStateListItem = new int[]{16843173, 16843551, 2130771968};
      public static int[] CoordinatorLayout = new int[]{2130771980, 2130771987};
      public static int[] CoordinatorLayout_Layout = new int[]{16842931, 2130771981, 2130771982, 2130771983, 2130771984, 2130771985, 2130771986};
      public static int[] FontFamily = new int[]{2130771971, 2130771972, 2130771973, 2130771974, 2130771975, 2130771976};
      public static int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130771970, 2130771977, 2130771978, 2130771979, 2130771988};
      public static int[] GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
      public static int[] GradientColorItem = new int[]{16843173, 16844052};

      private styleable() {
      }
   }
}
