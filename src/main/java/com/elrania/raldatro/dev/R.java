package com.elrania.raldatro.dev;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int activityBackground = 0x7f06001b;
    public static int colorPrimary = 0x7f060037;
    public static int iconBackground = 0x7f060073;
    public static int splashscreen_background = 0x7f0603c2;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f0800bb;
    public static int rn_edit_text_material = 0x7f080132;
    public static int splashscreen_logo = 0x7f080137;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0b0046;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0f0000;
    public static int ic_launcher_foreground = 0x7f0f0001;
    public static int ic_launcher_monochrome = 0x7f0f0002;
    public static int ic_launcher_round = 0x7f0f0003;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f11001f;
    public static int expo_system_ui_user_interface_style = 0x7f110074;
    public static int react_native_dev_server_ip = 0x7f11010e;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f12000e;
    public static int Theme_App_SplashScreen = 0x7f12025f;
  }
}
