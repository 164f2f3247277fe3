package de.miradex.app;

public final class R {

  private R() {}

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f04001c;
    public static int logo_dark = 0x7f04001d;
    public static int logo_light = 0x7f04001e;

    private drawable() {}
  }

  public static final class color {
    public static int brand_primary = 0x7f020004;
    public static int brand_primary_dark = 0x7f020005;
    public static int brand_surface = 0x7f020006;
    public static int brand_surface_dark = 0x7f020007;
    public static int brand_card = 0x7f020002;
    public static int brand_card_dark = 0x7f020003;
    public static int ic_launcher_background = 0x7f020015;

    private color() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;

    private mipmap() {}
  }

  public static final class string {
    public static int action_login = 0x7f090000;
    public static int action_logout = 0x7f090001;
    public static int action_register = 0x7f090002;
    public static int app_name = 0x7f090004;
    public static int forgot_password = 0x7f090023;
    public static int hello_user = 0x7f090024;
    public static int hint_display_name = 0x7f090025;
    public static int hint_email = 0x7f090026;
    public static int hint_password = 0x7f090027;
    public static int hint_verification_code = 0x7f090028;
    public static int main_title = 0x7f090064;
    public static int prompt_what_to_do = 0x7f090067;
    public static int welcome_subtitle = 0x7f090074;
    public static int welcome_title = 0x7f090075;
    public static int common_back = 0x7f090076;
    public static int common_refresh = 0x7f090077;
    public static int common_settings = 0x7f090078;
    public static int pzb_new = 0x7f090079;
    public static int pzb_title = 0x7f09007a;
    public static int pzb_subtitle = 0x7f09007b;
    public static int api_base_url = 0x7f09007c;
    public static int plans_base_url = 0x7f09007d;

    private string() {}
  }

  public static final class style {
    public static int Theme_MiraDex = 0x7f0a000a;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f0c0000;
    public static int data_extraction_rules = 0x7f0c0001;
    public static int file_paths = 0x7f0c0002;
    public static int network_security_config = 0x7f0c0003;

    private xml() {}
  }
}
