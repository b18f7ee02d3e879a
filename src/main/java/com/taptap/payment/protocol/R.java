package com.taptap.payment.protocol;

public final class R {
  private R() {
  }

  public static final class color {
    public static final  int tc_TapInternational_Color_Black10 = 2131034837;
    public static final  int tc_TapInternational_Color_Black20 = 2131034838;
    public static final  int tc_TapInternational_Color_Black30 = 2131034839;
    public static final  int tc_TapInternational_Color_Black40;
    public static final  int tc_TapInternational_Color_Black50 = 2131034841;
    public static final  int tc_TapInternational_Color_Black60 = 2131034842;
    public static final  int tc_TapInternational_Color_Black70 = 2131034843;
    public static final  int tc_TapInternational_Color_Blue40 = 2131034844;
    public static final  int tc_TapInternational_Color_Blue60 = 2131034845;
    public static final  int tc_TapInternational_Color_Blue80 = 2131034846;
    public static final  int tc_TapInternational_Color_Border = 2131034847;
    public static final  int tc_TapInternational_Color_Caption = 2131034848;
    public static final  int tc_TapInternational_Color_Coral40 = 2131034849;
    public static final  int tc_TapInternational_Color_Coral60 = 2131034850;
    public static final  int tc_TapInternational_Color_Coral80 = 2131034851;
    public static final  int tc_TapInternational_Color_Divider;
    public static final  int tc_TapInternational_Color_Green40 = 2131034853;
    public static final  int tc_TapInternational_Color_Green60 = 2131034854;
    public static final  int tc_TapInternational_Color_Green80 = 2131034855;
    public static final  int tc_TapInternational_Color_Lilac40 = 2131034856;
    public static final  int tc_TapInternational_Color_Lilac60 = 2131034857;
    public static final  int tc_TapInternational_Color_Lilac80 = 2131034858;
    public static final  int tc_TapInternational_Color_Modal = 2131034859;
    public static final  int tc_TapInternational_Color_Overlay = 2131034860;
    public static final  int tc_TapInternational_Color_Overlay_white = 2131034861;
    public static final  int tc_TapInternational_Color_PrimaryBlack = 2131034862;
    public static final  int tc_TapInternational_Color_PrimaryBlue = 2131034863;
    public static final  int tc_TapInternational_Color_PrimaryCoral = 2131034864;
    public static final  int tc_TapInternational_Color_PrimaryGreen = 2131034865;
    public static final  int tc_TapInternational_Color_PrimaryLilac = 2131034866;
    public static final  int tc_TapInternational_Color_PrimaryWhite;
    public static final  int tc_TapInternational_Color_White10 = 2131034868;
    public static final  int tc_TapInternational_Color_White20 = 2131034869;
    public static final  int tc_TapInternational_Color_White_Body;

    static {
      tc_TapInternational_Color_Black40 = 2131034840;
      tc_TapInternational_Color_Divider = 2131034852;
      tc_TapInternational_Color_PrimaryWhite = 2131034867;
      tc_TapInternational_Color_White_Body = 2131034870;
    }

    private color() {
    }
  }

  public static final class string {
    public static final  int double_confirm_payment_error;
    public static final  int page_purchase_on_internal_server_error;
    public static final  int page_purchase_on_network_error;
    public static final  int page_purchase_on_payment_canceled;
    public static final  int page_purchase_on_payment_currency_code_not_support;
    public static final  int page_purchase_on_payment_failed;
    public static final  int page_purchase_on_sandbox_not_support;
    public static final  int page_purchase_on_time_not_sync;
    public static final  int page_purchase_on_too_many_request;
    public static final  int wechat_pay_not_install;

    static {
      double_confirm_payment_error = 2131886252;
      page_purchase_on_internal_server_error = 2131886403;
      page_purchase_on_network_error = 2131886404;
      page_purchase_on_payment_canceled = 2131886405;
      page_purchase_on_payment_currency_code_not_support = 2131886406;
      page_purchase_on_payment_failed = 2131886407;
      page_purchase_on_sandbox_not_support = 2131886408;
      page_purchase_on_time_not_sync = 2131886409;
      page_purchase_on_too_many_request = 2131886410;
      wechat_pay_not_install = 2131886542;
    }

    private string() {
    }
  }

  public static final class style {
    public static final  int TapInternational = 2131952029;
    public static final  int TapInternational_TextAppearance = 2131952030;
    public static final  int TapInternational_TextAppearance_Body = 2131952031;
    public static final  int TapInternational_TextAppearance_Body_12 = 2131952032;
    public static final  int TapInternational_TextAppearance_Body_13 = 2131952033;
    public static final  int TapInternational_TextAppearance_Body_14 = 2131952034;
    public static final  int TapInternational_TextAppearance_Body_16 = 2131952035;
    public static final  int TapInternational_TextAppearance_Body_16_Bold = 2131952036;
    public static final  int TapInternational_TextAppearance_Body_16_Italic = 2131952037;
    public static final  int TapInternational_TextAppearance_Caption = 2131952038;
    public static final  int TapInternational_TextAppearance_Caption_10 = 2131952039;
    public static final  int TapInternational_TextAppearance_Caption_11 = 2131952040;
    public static final  int TapInternational_TextAppearance_Caption_11_Bold = 2131952041;
    public static final  int TapInternational_TextAppearance_Caption_8 = 2131952042;
    public static final  int TapInternational_TextAppearance_Caption_8_Bold = 2131952043;
    public static final  int TapInternational_TextAppearance_Heading = 2131952044;
    public static final  int TapInternational_TextAppearance_Heading_12 = 2131952045;
    public static final  int TapInternational_TextAppearance_Heading_12_Bold = 2131952046;
    public static final  int TapInternational_TextAppearance_Heading_12_Bold_Italic = 2131952047;
    public static final  int TapInternational_TextAppearance_Heading_13 = 2131952048;
    public static final  int TapInternational_TextAppearance_Heading_13_Bold = 2131952049;
    public static final  int TapInternational_TextAppearance_Heading_14 = 2131952050;
    public static final  int TapInternational_TextAppearance_Heading_14_Bold = 2131952051;
    public static final  int TapInternational_TextAppearance_Heading_14_Bold_Italic = 2131952052;
    public static final  int TapInternational_TextAppearance_Heading_16 = 2131952053;
    public static final  int TapInternational_TextAppearance_Heading_16_Bold = 2131952054;
    public static final  int TapInternational_TextAppearance_Heading_16_Bold_Italic = 2131952055;
    public static final  int TapInternational_TextAppearance_Heading_20 = 2131952056;
    public static final  int TapInternational_TextAppearance_Heading_20_Bold = 2131952057;
    public static final  int TapInternational_TextAppearance_Heading_20_Bold_Italic = 2131952058;
    public static final  int TapInternational_TextAppearance_Heading_24 = 2131952059;
    public static final  int TapInternational_TextAppearance_Heading_24_Bold = 2131952060;
    public static final  int TapInternational_TextAppearance_Heading_24_Bold_Italic = 2131952061;
    public static final  int TapInternational_TextAppearance_Heading_36 = 2131952062;
    public static final  int TapInternational_TextAppearance_Heading_36_Bold = 2131952063;
    public static final  int TapInternational_TextAppearance_Heading_68 = 2131952064;
    public static final  int TapInternational_TextAppearance_Heading_68_Bold = 2131952065;
    public static final  int TapInternational_TextAppearance_Heading_68_Bold_Italic = 2131952066;

    private style() {
    }
  }

}
