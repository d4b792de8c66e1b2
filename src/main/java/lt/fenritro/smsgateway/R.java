package lt.fenritro.smsgateway;

public final class R {
  private R() {
  }

  public static final class color {
    public static int nav_item_color = 2131034859;

    public static int ic_launcher_background = 2131034207;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 2131165329;

    public static int bg_input = 2131165305;

    private drawable() {
    }
  }

  public static final class id {
    public static int list = 2131230966;

    public static int progress = 2131231093;

    public static int emptyText = 2131230899;

    public static int userLabel = 2131231227;

    public static int stopGatewayButton = 2131231170;

    public static int statsText = 2131231168;

    public static int panelMore = 2131231076;

    public static int createNodeButton = 2131230855;

    public static int nodesInfo = 2131231048;

    public static int rowTitle = 2131231107;

    public static int rowMeta = 2131231106;

    public static int searchButton = 2131231120;

    public static int bottomNav = 2131230815;

    public static int headerTitle = 2131230933;

    public static int emailInput = 2131230897;

    public static int loginButton = 2131230969;

    public static int passwordInput = 2131231082;

    public static int searchInput = 2131231121;

    public static int actionButton = 2131230768;

    public static int topBar = 2131231211;

    public static int gatewayToken = 2131230924;

    public static int saveTokenButton = 2131231109;

    public static int nav_leads = 2131231032;

    public static int nav_radar = 2131231034;

    public static int nav_contacts = 2131231031;

    public static int nav_sms = 2131231035;

    public static int nav_more = 2131231033;

    public static int logoutButton = 2131230970;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_main = 2131427357;

    public static int activity_login = 2131427356;

    public static int item_row = 2131427376;

    private layout() {
    }
  }

  public static final class menu {
    public static int bottom_nav = 2131558400;

    private menu() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    private mipmap() {
    }
  }

  public static final class string {
    public static int subtitle = 2131755185;

    public static int token_hint = 2131755186;

    public static int status_stopped = 2131755183;

    public static int password = 2131755167;

    public static int save_token = 2131755173;

    public static int app_name = 2131755036;

    public static int stop = 2131755184;

    public static int login = 2131755064;

    public static int notif_title = 2131755166;

    public static int start = 2131755180;

    public static int email = 2131755055;

    public static int status_running = 2131755182;

    public static int login_subtitle = 2131755065;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_SmsGateway = 2131821169;

    private style() {
    }
  }
}
