package com.calvelia.p8super;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f050035;
    public static int p8super_bg = 0x7f050044;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f070061;
    public static int ic_launcher_foreground = 0x7f070062;
    public static int ic_stat_p8super = 0x7f070063;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_round = 0x7f0c0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d001c;
  }

  public static final class style {
    private style() {}

    public static int Theme_P8Super = 0x7f0e010f;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f100000;
  }
}
