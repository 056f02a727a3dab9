package com.belmefen.health;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int brand = 2131034145;
    public static int brand_ink = 2131034146;
    public static int card = 2131034157;
    public static int ink = 2131034210;
    public static int muted = 2131034865;
    public static int paper = 2131034868;
  }

  public static final class id {
    private id() {}

    public static int offline = 2131231040;
    public static int progress = 2131231075;
    public static int retry = 2131231082;
    public static int web = 2131231214;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427356;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;
    public static int ic_launcher_background = 2131558401;
    public static int ic_launcher_foreground = 2131558402;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131689500;
    public static int downloading = 2131689519;
    public static int no_app = 2131689628;
    public static int no_wechat = 2131689629;
    public static int offline_body = 2131689630;
    public static int offline_title = 2131689631;
    public static int retry = 2131689637;
    public static int save_denied = 2131689638;
    public static int save_failed = 2131689639;
    public static int saved = 2131689640;
    public static int saving = 2131689641;
  }

  public static final class style {
    private style() {}

    public static int Theme_Health = 2131755559;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 2131886080;
  }
}
