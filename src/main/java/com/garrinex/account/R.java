package com.garrinex.account;

/** Application resource identifiers. */
public final class R {
  private R() { }

  public static final class anim {
    public static int fade_scale_in = 2130771968;
    public static int fade_scale_out = 2130771969;
    private anim() { }
  }

  public static final class style {
    public static int Theme_GarriNex = 2131492873;
    public static int Theme_QuickInput = 2131492872;
    private style() { }
  }

  public static final class id {
    public static int balance = 2131165244;
    public static int btn_income = 2131165246;
    public static int btn_outlay = 2131165247;
    public static int account_page_root = 2131165220;
    public static int account_page_amount = 2131165217;
    public static int account_page_name = 2131165219;
    public static int account_row_root = 2131165224;
    public static int account_page_title = 2131165221;
    public static int account_row_icon = 2131165223;
    public static int account_row_amount = 2131165222;
    public static int account_page_index = 2131165218;
    public static int widget_list = 2131165291;
    public static int widget_root = 2131165293;
    public static int widget_quick_page = 2131165292;
    public static int asset_background = 2131165231;
    public static int asset_row_balance = 2131165237;
    public static int asset_summary = 2131165240;
    public static int asset_total = 2131165242;
    public static int asset_empty = 2131165232;
    public static int asset_prev = 2131165235;
    public static int asset_list = 2131165233;
    public static int asset_next = 2131165234;
    public static int asset_row_name = 2131165238;
    public static int asset_root = 2131165236;
    public static int asset_title = 2131165241;
    public static int asset_row_root = 2131165239;
    private id() { }
  }

  public static final class layout {
    public static int widget_account = 2131296263;
    public static int widget_account_asset_page = 2131296264;
    public static int widget_account_page = 2131296266;
    public static int widget_account_asset_row = 2131296265;
    public static int widget_asset = 2131296267;
    public static int widget_asset_row = 2131296268;
    public static int widget_placeholder = 2131296269;
    private layout() { }
  }

  public static final class drawable {
    public static int asset_brand_abc = 2131034112;
    public static int asset_brand_alipay = 2131034113;
    public static int asset_brand_alipay_round = 2131034114;
    public static int asset_brand_apple = 2131034115;
    public static int asset_brand_bjb = 2131034116;
    public static int asset_brand_boc = 2131034117;
    public static int asset_brand_bocom = 2131034118;
    public static int asset_brand_ccb = 2131034119;
    public static int asset_brand_ceb = 2131034120;
    public static int asset_brand_cib = 2131034121;
    public static int asset_brand_citic = 2131034122;
    public static int asset_brand_cmb = 2131034123;
    public static int asset_brand_cmbc = 2131034124;
    public static int asset_brand_douyin = 2131034125;
    public static int asset_brand_duoduo_wallet = 2131034126;
    public static int asset_brand_fenfu = 2131034127;
    public static int asset_brand_gdb = 2131034128;
    public static int asset_brand_generic = 2131034129;
    public static int asset_brand_huabei = 2131034130;
    public static int asset_brand_huawei_wallet = 2131034131;
    public static int asset_brand_hxb = 2131034132;
    public static int asset_brand_icbc = 2131034133;
    public static int asset_brand_jd = 2131034134;
    public static int asset_brand_jiebei = 2131034135;
    public static int asset_brand_lingqiantong = 2131034136;
    public static int asset_brand_meituan = 2131034137;
    public static int asset_brand_paypal = 2131034138;
    public static int asset_brand_pingan = 2131034139;
    public static int asset_brand_psbc = 2131034140;
    public static int asset_brand_qq = 2131034141;
    public static int asset_brand_sinopec_wallet = 2131034142;
    public static int asset_brand_spdb = 2131034143;
    public static int asset_brand_unionpay = 2131034144;
    public static int asset_brand_wechat = 2131034145;
    public static int asset_brand_yuan = 2131034146;
    public static int asset_brand_yuebao = 2131034147;
    public static int asset_kind_bank_card = 2131034148;
    public static int asset_kind_bolt = 2131034149;
    public static int asset_kind_bus = 2131034150;
    public static int asset_kind_cash = 2131034151;
    public static int asset_kind_chart = 2131034152;
    public static int asset_kind_credit = 2131034153;
    public static int asset_kind_crypto = 2131034154;
    public static int asset_kind_document = 2131034155;
    public static int asset_kind_exchange = 2131034156;
    public static int asset_kind_food = 2131034157;
    public static int asset_kind_fuel = 2131034158;
    public static int asset_kind_gold = 2131034159;
    public static int asset_kind_growth = 2131034160;
    public static int asset_kind_health = 2131034161;
    public static int asset_kind_home = 2131034162;
    public static int asset_kind_in = 2131034163;
    public static int asset_kind_out = 2131034164;
    public static int asset_kind_phone = 2131034165;
    public static int asset_kind_savings = 2131034166;
    public static int asset_kind_star = 2131034167;
    public static int asset_kind_wallet = 2131034168;
    public static int bg_btn_income = 2131034175;
    public static int bg_asset_widget_total_dark = 2131034172;
    public static int bg_asset_widget_total = 2131034171;
    public static int bg_asset_widget_dark = 2131034169;
    public static int bg_balance_dark = 2131034174;
    public static int bg_asset_widget_light = 2131034170;
    public static int bg_btn_outlay = 2131034176;
    public static int bg_balance = 2131034173;
    public static int ic_eye_closed = 2131034183;
    public static int ic_eye_open = 2131034184;
    public static int ic_launcher_background = 2131034185;
    public static int ic_launcher_foreground = 2131034186;
    public static int icon = 2131034187;
    public static int ellatix_brand = 2131034188;
    private drawable() { }
  }

  public static final class xml {
    public static int widget_info = 2131623939;
    public static int widget_asset_info = 2131623938;
    public static int accessibility = 2131623936;
    public static int update_paths = 2131623937;
    private xml() { }
  }

  public static final class font {
    public static int zcool_kuailie = 2131099648;
    private font() { }
  }

  public static final class string {
    public static int service_description = 2131427390;
    private string() { }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131361792;
    private mipmap() { }
  }
}
