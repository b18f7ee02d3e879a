package com.taptap.payment.core;

public final class R {
	private R() {
	}

	public static final class string {


		public static final  int activity_order_title = 2131886130;

		public static final  int activity_payment_loading_failed = 2131886131;

		public static final  int dialog_confirm_payment_button_cancel = 2131886244;

		public static final  int dialog_confirm_payment_button_sure = 2131886245;

		public static final  int dialog_confirm_payment_content = 2131886246;

		public static final  int dialog_confirm_payment_title = 2131886247;

		public static final  int dialog_confirm_region_cancel = 2131886248;

		public static final  int dialog_confirm_region_confirm = 2131886249;

		public static final  int dialog_confirm_region_content = 2131886250;

		public static final  int dialog_confirm_region_title = 2131886251;

		public static final  int double_confirm_payment_error = 2131886252;

		public static final  int page_payment_choose_your_country = 2131886387;

		public static final  int page_payment_create_card_info_title = 2131886388;

		public static final  int page_payment_create_new_card_title = 2131886389;

		public static final  int page_payment_error = 2131886390;

		public static final  int page_payment_got_it = 2131886391;

		public static final  int page_payment_load_more_channel = 2131886392;

		public static final  int page_payment_not_available = 2131886393;

		public static final  int page_payment_offer_detail = 2131886394;

		public static final  int page_payment_processing = 2131886395;

		public static final  int page_payment_refund_policy_title = 2131886396;

		public static final  int page_payment_succeed = 2131886397;

		public static final  int page_payment_terms_refund_policy_pefix = 2131886398;

		public static final  int page_payment_terms_refund_policy_suffix = 2131886399;

		public static final  int page_payment_terms_title = 2131886400;

		public static final  int page_payment_title = 2131886401;

		public static final  int page_purchase_input_card_invalid = 2131886402;

		public static final  int page_purchase_on_internal_server_error = 2131886403;

		public static final  int page_purchase_on_network_error = 2131886404;

		public static final  int page_purchase_on_payment_canceled = 2131886405;

		public static final  int page_purchase_on_payment_currency_code_not_support = 2131886406;

		public static final  int page_purchase_on_payment_failed;

		public static final  int page_purchase_on_sandbox_not_support = 2131886408;

		public static final  int page_purchase_on_time_not_sync = 2131886409;

		public static final  int page_purchase_on_too_many_request = 2131886410;

		public static final  int page_purchase_pay = 2131886411;

		public static final  int page_purchase_payment_methods_fee = 2131886412;

		public static final  int page_purchase_payment_methods_last_used = 2131886413;

		public static final  int page_purchase_payment_methods_other_payment_methods = 2131886414;

		public static final  int page_purchase_payment_methods_title = 2131886415;

		public static final  int page_purchase_payment_methods_use_new_card = 2131886416;

		public static final  int page_purchase_product_tax = 2131886417;

		public static final  int page_purchase_region_description = 2131886418;

		public static final  int page_purchase_region_title = 2131886419;

		public static final  int page_purchase_select_a_payment_method = 2131886420;

		public static final  int page_purchase_subtotal = 2131886421;

		public static final  int page_purchase_title = 2131886422;

		public static final  int page_region_change_region_failed = 2131886423;

		public static final  int page_region_search = 2131886424;

		public static final  int page_region_search_region = 2131886425;

		public static final  int page_region_title = 2131886426;

		public static final  int payment_error_account_anomaly;

		public static final  int payment_error_account_transaction_limit_exceeded;

		public static final  int payment_error_balance_is_insufficient;

		static {
			page_purchase_on_payment_failed = 2131886407;
			payment_error_account_anomaly = 2131886432;
			payment_error_account_transaction_limit_exceeded = 2131886433;
			payment_error_balance_is_insufficient = 2131886434;
		}

		private string() {
		}
		};
	}
