package com.parse;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static final int status_bar_notification_info_overflow = 0x7f0f0183;
  }

  public static final class color {
    private color() {}

    public static final int notification_action_color_filter = 0x7f0500ba;
    public static final int notification_icon_bg_color = 0x7f0500bb;
    public static final int ripple_material_light = 0x7f0500cb;
    public static final int secondary_text_default_material_light = 0x7f0500ce;
  }

  public static final class dimen {
    private dimen() {}

    public static final int compat_button_inset_horizontal_material = 0x7f0602f6;
    public static final int compat_button_inset_vertical_material = 0x7f0602f7;
    public static final int compat_button_padding_horizontal_material = 0x7f0602f8;
    public static final int compat_button_padding_vertical_material = 0x7f0602f9;
    public static final int compat_control_corner_material = 0x7f0602fa;
    public static final int notification_action_icon_size = 0x7f060357;
    public static final int notification_action_text_size = 0x7f060358;
    public static final int notification_big_circle_margin = 0x7f060359;
    public static final int notification_content_margin_start = 0x7f06035a;
    public static final int notification_large_icon_height = 0x7f06035b;
    public static final int notification_large_icon_width = 0x7f06035c;
    public static final int notification_main_column_padding_top = 0x7f06035d;
    public static final int notification_media_narrow_margin = 0x7f06035e;
    public static final int notification_right_icon_size = 0x7f06035f;
    public static final int notification_right_side_padding_top = 0x7f060360;
    public static final int notification_small_icon_background_padding = 0x7f060361;
    public static final int notification_small_icon_size_as_large = 0x7f060362;
    public static final int notification_subtext_size = 0x7f060363;
    public static final int notification_top_pad = 0x7f060364;
    public static final int notification_top_pad_large_text = 0x7f060365;
  }

  public static final class drawable {
    private drawable() {}

    public static final int notification_action_background = 0x7f070123;
    public static final int notification_bg = 0x7f070124;
    public static final int notification_bg_low = 0x7f070125;
    public static final int notification_bg_low_normal = 0x7f070126;
    public static final int notification_bg_low_pressed = 0x7f070127;
    public static final int notification_bg_normal = 0x7f070128;
    public static final int notification_bg_normal_pressed = 0x7f070129;
    public static final int notification_icon_background = 0x7f07012a;
    public static final int notification_template_icon_bg = 0x7f07012b;
    public static final int notification_template_icon_low_bg = 0x7f07012c;
    public static final int notification_tile_bg = 0x7f07012d;
    public static final int notify_panel_notification_icon_bg = 0x7f07012e;
  }

  public static final class id {
    private id() {}

    public static final int action_container = 0x7f08000f;
    public static final int action_divider = 0x7f080011;
    public static final int action_image = 0x7f080013;
    public static final int action_text = 0x7f08001a;
    public static final int actions = 0x7f08001b;
    public static final int async = 0x7f080026;
    public static final int blocking = 0x7f08002c;
    public static final int chronometer = 0x7f080058;
    public static final int forever = 0x7f0800d4;
    public static final int icon = 0x7f080106;
    public static final int icon_group = 0x7f080107;
    public static final int info = 0x7f08011d;
    public static final int italic = 0x7f080121;
    public static final int line1 = 0x7f080148;
    public static final int line3 = 0x7f080149;
    public static final int normal = 0x7f08016e;
    public static final int notification_background = 0x7f08016f;
    public static final int notification_main_column = 0x7f080170;
    public static final int notification_main_column_container = 0x7f080171;
    public static final int right_icon = 0x7f08019a;
    public static final int right_side = 0x7f08019b;
    public static final int tag_transition_group = 0x7f0801dc;
    public static final int text = 0x7f0801dd;
    public static final int text2 = 0x7f0801de;
    public static final int time = 0x7f0801e5;
    public static final int title = 0x7f0801e6;
  }

  public static final class bool {
    private bool() {}

    public static final int abc_action_bar_embed_tabs = 0x7f040000;
  }

  public static final class style {
    private style() {}

    public static final int TextAppearance_Compat_Notification = 0x7f100135;
    public static final int TextAppearance_Compat_Notification_Info = 0x7f100136;
    public static final int TextAppearance_Compat_Notification_Line2 = 0x7f100138;
    public static final int TextAppearance_Compat_Notification_Time = 0x7f10013b;
    public static final int TextAppearance_Compat_Notification_Title = 0x7f10013d;
    public static final int Widget_Compat_NotificationActionContainer = 0x7f1001b6;
    public static final int Widget_Compat_NotificationActionText = 0x7f1001b7;
  }

  public static final class layout {
    private layout() {}

    public static final int notification_action = 0x7f0a0091;
    public static final int notification_action_tombstone = 0x7f0a0092;
    public static final int notification_template_custom_big = 0x7f0a0099;
    public static final int notification_template_icon_group = 0x7f0a009a;
    public static final int notification_template_part_chronometer = 0x7f0a009e;
    public static final int notification_template_part_time = 0x7f0a009f;
  }

  public static final class styleable {
    private styleable() {}

    public static final int[] FontFamily = { 0x7f0300ed, 0x7f0300ee, 0x7f0300ef, 0x7f0300f0, 0x7f0300f1, 0x7f0300f2 };
    public static final int FontFamily_fontProviderAuthority = 0;
    public static final int FontFamily_fontProviderCerts = 1;
    public static final int FontFamily_fontProviderFetchStrategy = 2;
    public static final int FontFamily_fontProviderFetchTimeout = 3;
    public static final int FontFamily_fontProviderPackage = 4;
    public static final int FontFamily_fontProviderQuery = 5;

    public static final int[] FontFamilyFont = { 0x1010532, 0x1010533, 0x101053f, 0x7f0300ea, 0x7f0300f3, 0x7f0300f4 };
    public static final int FontFamilyFont_android_font = 0;
    public static final int FontFamilyFont_android_fontStyle = 2;
    public static final int FontFamilyFont_android_fontWeight = 1;
    public static final int FontFamilyFont_font = 3;
    public static final int FontFamilyFont_fontStyle = 4;
    public static final int FontFamilyFont_fontWeight = 5;
  }

  public static final class attr {
    private attr() {}

    public static final int font = 0x7f0300ea;
    public static final int fontProviderAuthority = 0x7f0300ed;
    public static final int fontProviderCerts = 0x7f0300ee;
    public static final int fontProviderFetchStrategy = 0x7f0300ef;
    public static final int fontProviderFetchTimeout = 0x7f0300f0;
    public static final int fontProviderPackage = 0x7f0300f1;
    public static final int fontProviderQuery = 0x7f0300f2;
    public static final int fontStyle = 0x7f0300f3;
    public static final int fontWeight = 0x7f0300f4;
  }

  public static final class integer {
    private integer() {}

    public static final int status_bar_notification_info_maxnum = 0x7f090010;
  }
}
