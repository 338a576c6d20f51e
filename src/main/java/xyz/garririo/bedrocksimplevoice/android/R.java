package xyz.garririo.bedrocksimplevoice.android;

public final class R {
   private R() {}

  public static final class drawable {
     private drawable() {}

    public static int ic_brand_logo = 2131165271;

    public static int ic_launcher_background = 2131165278;

    public static int ic_launcher_foreground_bitmap = 2131165279;

    public static int ic_notification_mic = 2131165280;
  }

  public static final class mipmap {
     private mipmap() {}

    public static int ic_launcher = 2131492864;

    public static int ic_launcher_round = 2131492865;
  }

  public static final class string {
     private string() {}

    public static int app_name = 2131558428;
  }

  public static final class style {
     private style() {}

    public static int Theme_BedrockSimpleVoice = 2131624207;
  }

  public static final class xml {
     private xml() {}

    public static int network_security_config = 2131755008;
  }
}
