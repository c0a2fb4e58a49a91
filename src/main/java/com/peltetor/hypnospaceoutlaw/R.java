package com.peltetor.hypnospaceoutlaw;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f050021;
    public static int white = 0x7f0502f3;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f0700a6;
    public static int ic_launcher_foreground = 0x7f0700a7;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_background = 0x7f0d0001;
    public static int ic_launcher_foreground = 0x7f0d0002;
    public static int ic_launcher_round = 0x7f0d0003;
  }

  public static final class string {
    private string() {}

    public static int achievement_brassed = 0x7f10001b;
    public static int achievement_cashed_out = 0x7f10001c;
    public static int achievement_cleaned = 0x7f10001d;
    public static int achievement_crashed = 0x7f10001e;
    public static int achievement_found = 0x7f10001f;
    public static int achievement_good_car_game = 0x7f100020;
    public static int achievement_gooped = 0x7f100021;
    public static int achievement_haxed = 0x7f100022;
    public static int achievement_helped = 0x7f100023;
    public static int achievement_let_down = 0x7f100024;
    public static int achievement_philanthroped = 0x7f100025;
    public static int achievement_seeped = 0x7f100026;
    public static int achievement_squished = 0x7f100027;
    public static int achievement_thanked = 0x7f100028;
    public static int app_name = 0x7f10002a;
    public static int game_services_project_id = 0x7f100054;
  }

  public static final class style {
    private style() {}

    public static int Theme_WebViewTest2 = 0x7f110273;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f130000;
    public static int data_extraction_rules = 0x7f130002;
    public static int file_paths = 0x7f130003;
  }
}
