package com.brarorio.ia;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background=0x7f050038;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background=0x7f070065;
    public static int ic_launcher_foreground=0x7f070066;
    public static int launch_background=0x7f070067;
    public static int widget_background=0x7f070078;
    public static int widget_eye=0x7f070079;
    public static int widget_mouth=0x7f07007a;

    private drawable() {}
  }

  public static final class id {
    public static int widget_detail=0x7f0800e8;
    public static int widget_eye_left=0x7f0800e9;
    public static int widget_eye_right=0x7f0800ea;
    public static int widget_learn=0x7f0800eb;
    public static int widget_mouth=0x7f0800ec;
    public static int widget_plan=0x7f0800ed;
    public static int widget_root=0x7f0800ee;
    public static int widget_status=0x7f0800ef;
    public static int widget_talk=0x7f0800f0;
    public static int widget_task=0x7f0800f1;
    public static int widget_title=0x7f0800f2;

    private id() {}
  }

  public static final class layout {
    public static int widget_brarorio=0x7f0b0046;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f0c0000;

    private mipmap() {}
  }

  public static final class string {
    public static int widget_description=0x7f0d0030;

    private string() {}
  }

  public static final class style {
    public static int LaunchTheme=0x7f0e00a2;
    public static int NormalTheme=0x7f0e00a3;

    private style() {}
  }

  public static final class xml {
    public static int file_paths=0x7f100000;
    public static int widget_brarorio_info=0x7f100004;

    private xml() {}
  }
}
