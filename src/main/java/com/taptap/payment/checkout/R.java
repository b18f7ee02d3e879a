package com.taptap.payment.checkout;

public final class R {
    private R() {}

    public static final class dimen {
        public static final int tc_Theme_ActionBarSize = 2131100272;
        public static final int tc_page_result_height = 2131100273;

        private dimen() {}
    }

    public static final class drawable {
        public static final int tc_activity_background = 2131165508;
        public static final int tc_dialog_cancel_button_bg = 2131165509;
        public static final int tc_dialog_confirm_region_bg = 2131165510;
        public static final int tc_icon_add_new_card = 2131165511;
        public static final int tc_icon_checked = 2131165512;
        public static final int tc_icon_close = 2131165513;
        public static final int tc_icon_left_arrow = 2131165514;
        public static final int tc_icon_payment_succeed = 2131165515;
        public static final int tc_icon_retry = 2131165516;
        public static final int tc_icon_right_arrow = 2131165517;
        public static final int tc_icon_support_card_1 = 2131165518;
        public static final int tc_icon_support_card_2 = 2131165519;
        public static final int tc_icon_support_card_3 = 2131165520;
        public static final int tc_icon_support_card_4 = 2131165521;
        public static final int tc_icon_support_card_5 = 2131165522;
        public static final int tc_icon_support_card_6 = 2131165523;
        public static final int tc_page_purchase_product_detail_background = 2131165524;
        public static final int tc_payment_channel_checkbox_bg = 2131165525;
        public static final int tc_payment_channel_checkbox_gray = 2131165526;
        public static final int tc_payment_checkbox_selected_channel = 2131165527;
        public static final int tc_payment_checkbox_un_select_channel = 2131165528;
        public static final int tc_payment_new_card_add_bg = 2131165529;
        public static final int tc_payment_offer_icon = 2131165530;
        public static final int tc_payment_pay_available_bg = 2131165531;
        public static final int tc_payment_stripe_create_card_bg = 2131165532;

        private drawable() {}
    }

    public static final class font {
        public static final int pp_neue_montreal = 2131230720;
        public static final int pp_neue_montreal_bold = 2131230721;
        public static final int pp_neue_montreal_bolditalic = 2131230722;
        public static final int pp_neue_montreal_italic = 2131230723;
        public static final int pp_neue_montreal_medium = 2131230724;
        public static final int pp_neue_montreal_regular = 2131230725;

        private font() {}
    }

    public static final class id {
        public static final int add_card_info_bg = 2131296331;
        public static final int add_icon = 2131296332;
        public static final int app_name = 2131296352;
        public static final int cancel = 2131296398;
        public static final int card_1 = 2131296400;
        public static final int card_2 = 2131296401;
        public static final int card_3 = 2131296402;
        public static final int card_4 = 2131296403;
        public static final int card_5 = 2131296404;
        public static final int card_6 = 2131296405;
        public static final int channel_hint = 2131296419;
        public static final int channel_icon = 2131296420;
        public static final int channel_name = 2131296421;
        public static final int check_channel = 2131296422;
        public static final int close = 2131296438;
        public static final int confirm = 2131296444;
        public static final int content = 2131296448;
        public static final int create_new_card_page = 2131296458;
        public static final int error_group = 2131296520;
        public static final int error_text = 2131296521;
        public static final int got_it = 2131296576;
        public static final int icon = 2131296595;
        public static final int line = 2131296636;
        public static final int line1 = 2131296637;
        public static final int line2 = 2131296638;
        public static final int line3 = 2131296639;
        public static final int loading = 2131296654;
        public static final int loading_widget = 2131296655;
        public static final int main = 2131296660;
        public static final int name = 2131296723;
        public static final int navigation_graph = 2131296734;
        public static final int navigation_host_fragment = 2131296736;
        public static final int newCardToPurchaseResultPage = 2131296740;
        public static final int offer_text = 2131296750;
        public static final int origin_price = 2131296753;
        public static final int over = 2131296756;
        public static final int pay = 2131296767;
        public static final int pay_succeed = 2131296768;
        public static final int payment_details = 2131296769;
        public static final int payment_result_page = 2131296770;
        public static final int product_detail = 2131296783;
        public static final int product_name = 2131296784;
        public static final int progress = 2131296786;
        public static final int progress_group = 2131296789;
        public static final int progressing_succeed = 2131296791;
        public static final int progressing_text = 2131296792;
        public static final int purchase_page = 2131296793;
        public static final int real_price = 2131296796;
        public static final int region_name = 2131296799;
        public static final int retry = 2131296804;
        public static final int root = 2131296812;
        public static final int succeed_group = 2131296898;
        public static final int tc_create_new_card_view = 2131296915;
        public static final int terms = 2131296916;
        public static final int title = 2131296946;
        public static final int toCreateNewCardPage = 2131296961;
        public static final int toPayPage = 2131296962;
        public static final int web_view = 2131297030;

        private id() {}
    }

    public static final class layout {
        public static final int tc_activity_payment = 2131493025;
        public static final int tc_activity_payment_webview = 2131493026;
        public static final int tc_dialog_confirm_payment = 2131493027;
        public static final int tc_dialog_confirm_region = 2131493028;
        public static final int tc_loading_widget_layout = 2131493029;
        public static final int tc_page_create_new_card = 2131493030;
        public static final int tc_page_payment_result = 2131493031;
        public static final int tc_page_purchase = 2131493032;
        public static final int tc_payment_channel_create_new_card_item = 2131493033;
        public static final int tc_payment_channel_item = 2131493034;
        public static final int tc_payment_choose_region_item = 2131493035;
        public static final int tc_payment_offer_detail_item = 2131493036;
        public static final int tc_payment_product_detail_item = 2131493037;
        public static final int tc_payment_view_all_channel = 2131493038;

        private layout() {}
    }

    public static final class navigation {
        public static final int graph = 2131689472;

        private navigation() {}
    }

    public static final class string {
        public static final int tc_activity_order_title = 2131886473;
        public static final int tc_activity_payment_loading_failed = 2131886474;
        public static final int tc_dialog_confirm_payment_button_cancel = 2131886475;
        public static final int tc_dialog_confirm_payment_button_sure = 2131886476;
        public static final int tc_dialog_confirm_payment_content = 2131886477;
        public static final int tc_dialog_confirm_payment_title = 2131886478;
        public static final int tc_dialog_confirm_region_cancel = 2131886479;
        public static final int tc_dialog_confirm_region_confirm = 2131886480;
        public static final int tc_dialog_confirm_region_content = 2131886481;
        public static final int tc_dialog_confirm_region_title = 2131886482;
        public static final int tc_double_confirm_payment_error = 2131886483;
        public static final int tc_page_payment_choose_your_country = 2131886484;
        public static final int tc_page_payment_create_card_info_title = 2131886485;
        public static final int tc_page_payment_create_new_card_title = 2131886486;
        public static final int tc_page_payment_error = 2131886487;
        public static final int tc_page_payment_got_it = 2131886488;
        public static final int tc_page_payment_load_more_channel = 2131886489;
        public static final int tc_page_payment_not_available = 2131886490;
        public static final int tc_page_payment_offer_detail = 2131886491;
        public static final int tc_page_payment_processing = 2131886492;
        public static final int tc_page_payment_refund_policy_title = 2131886493;
        public static final int tc_page_payment_succeed = 2131886494;
        public static final int tc_page_payment_terms_refund_policy_pefix = 2131886495;
        public static final int tc_page_payment_terms_refund_policy_suffix = 2131886496;
        public static final int tc_page_payment_terms_title = 2131886497;
        public static final int tc_page_payment_title = 2131886498;
        public static final int tc_page_purchase_input_card_invalid = 2131886499;
        public static final int tc_page_purchase_on_internal_server_error = 2131886500;
        public static final int tc_page_purchase_on_network_error = 2131886501;
        public static final int tc_page_purchase_on_payment_canceled = 2131886502;
        public static final int tc_page_purchase_on_payment_currency_code_not_support = 2131886503;
        public static final int tc_page_purchase_on_payment_failed = 2131886504;
        public static final int tc_page_purchase_on_sandbox_not_support = 2131886505;
        public static final int tc_page_purchase_on_time_not_sync = 2131886506;
        public static final int tc_page_purchase_on_too_many_request = 2131886507;
        public static final int tc_page_purchase_pay = 2131886508;
        public static final int tc_page_purchase_payment_methods_fee = 2131886509;
        public static final int tc_page_purchase_payment_methods_last_used = 2131886510;
        public static final int tc_page_purchase_payment_methods_other_payment_methods = 2131886511;
        public static final int tc_page_purchase_payment_methods_title = 2131886512;
        public static final int tc_page_purchase_payment_methods_use_new_card = 2131886513;
        public static final int tc_page_purchase_product_tax = 2131886514;
        public static final int tc_page_purchase_region_description = 2131886515;
        public static final int tc_page_purchase_region_title = 2131886516;
        public static final int tc_page_purchase_select_a_payment_method = 2131886517;
        public static final int tc_page_purchase_subtotal = 2131886518;
        public static final int tc_page_purchase_title = 2131886519;
        public static final int tc_page_region_change_region_failed = 2131886520;
        public static final int tc_page_region_search = 2131886521;
        public static final int tc_page_region_search_region = 2131886522;
        public static final int tc_page_region_title = 2131886523;
        public static final int tc_payment_error_account_anomaly = 2131886524;
        public static final int tc_payment_error_account_transaction_limit_exceeded = 2131886525;
        public static final int tc_payment_error_balance_is_insufficient = 2131886526;

        private string() {}
    }

    public static final class style {
        public static final int Theme = 2131952180;
        public static final int Theme_International = 2131952209;
        public static final int WindowStyle = 2131952738;
        public static final int WindowStyle_Fullscreen = 2131952739;
        public static final int WindowStyle_NoActionBar = 2131952740;
        public static final int WindowStyle_NoTitleBar = 2131952741;
        public static final int WindowStyle_Translucent = 2131952742;
        public static final int WindowStyle_Translucent_Fullscreen = 2131952743;
        public static final int WindowStyle_Translucent_NoActionBar = 2131952744;
        public static final int WindowStyle_Translucent_NoTitleBar = 2131952745;

        private style() {}
    }
}
