package jp.cylevio.g2runhud;

/**
 * Resource IDs of the application.
 */
public final class R {

  /** Drawable resource IDs. */
  public static final class drawable {
    public static int ic_stat_hud = 0x7f020000;

    private drawable() {}
  }

  /** Theme / style resource IDs. */
  public static final class style {
    public static int Theme_G2RunHUD = 0x7f040000;

    private style() {}
  }

  /** Color resource IDs. */
  public static final class color {
    public static int ic_launcher_background = 0x7f010000;

    private color() {}
  }

  /** Mipmap resource IDs. */
  public static final class mipmap {
    public static int ic_launcher = 0x7f030000;
    public static int ic_launcher_round = 0x7f030002;
    public static int ic_launcher_foreground = 0x7f030001;

    private mipmap() {}
  }

  private R() {}
}
