package com.velrario.jxsdk;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int colorAccent = 2130903123;
        public static final int colorPrimary = 2130903130;
        public static final int colorPrimaryDark = 2130903131;
        public static final int colorPrimaryVariant = 2130903132;

        private attr() {
        }
    }

    public static final class color {
        public static final int black = 2131034145;
        public static final int colorPrimaryVariant = 2131034157;
        public static final int purple_200 = 2131034199;
        public static final int purple_500 = 2131034200;
        public static final int purple_700 = 2131034201;
        public static final int teal_200 = 2131034214;
        public static final int teal_700 = 2131034215;
        public static final int tx_black = 2131034218;
        public static final int tx_colorPrimaryVariant = 2131034219;
        public static final int tx_purple_200 = 2131034220;
        public static final int tx_purple_500 = 2131034221;
        public static final int tx_purple_700 = 2131034222;
        public static final int tx_teal_200 = 2131034223;
        public static final int tx_teal_700 = 2131034224;
        public static final int tx_white = 2131034225;
        public static final int white = 2131034226;

        private color() {
        }
    }

    public static final class drawable {
        public static final int aaa = 2131165184;
        public static final int denglu_black = 2131165283;
        public static final int denglu_gray = 2131165284;
        public static final int denglu_orange = 2131165285;
        public static final int denglu_selector = 2131165286;
        public static final int ditu_01 = 2131165287;
        public static final int ditu_05 = 2131165288;
        public static final int game_logo = 2131165368;
        public static final int hu_rotate_img = 2131165371;
        public static final int sekuai = 2131165397;
        public static final int textview_border = 2131165398;
        public static final int ty_xuanku_ditu_01 = 2131165401;

        private drawable() {
        }
    }

    public static final class id {
        public static final int FrameLayout1 = 2131296259;
        public static final int appCenter = 2131296320;
        public static final int btn_agree_cancel = 2131296325;
        public static final int btn_agree_confirm = 2131296326;
        public static final int btn_permi_confirm = 2131296329;
        public static final int button = 2131296330;
        public static final int cb_agreeN_1 = 2131296333;
        public static final int cb_agreeN_2 = 2131296334;
        public static final int closedebug = 2131296340;
        public static final int content = 2131296342;
        public static final int content_login = 2131296344;
        public static final int divider = 2131296351;
        public static final int func_grid = 2131296412;
        public static final int imageView3 = 2131296420;
        public static final int img_agreeN_back = 2131296422;
        public static final int img_agree_back = 2131296423;
        public static final int img_login_back = 2131296425;
        public static final int img_permi_back = 2131296427;
        public static final int login_nameTip_txt = 2131296438;
        public static final int login_name_ipt = 2131296439;
        public static final int login_pwTip_txt = 2131296440;
        public static final int login_pw_ipt = 2131296441;
        public static final int login_regist_txt = 2131296442;
        public static final int login_signin_btn = 2131296443;
        public static final int message = 2131296447;
        public static final int negativeTextView = 2131296451;
        public static final int packContent = 2131296461;
        public static final int positiveTextView = 2131296463;
        public static final int reg_Agree_cb = 2131296468;
        public static final int reg_accountTip_txt = 2131296469;
        public static final int reg_backLogin_txt = 2131296470;
        public static final int reg_hasAccount_txt = 2131296471;
        public static final int reg_name_ipt = 2131296472;
        public static final int reg_needRealName_txt = 2131296473;
        public static final int reg_pwTip_txt = 2131296474;
        public static final int reg_pw_ipt = 2131296475;
        public static final int reg_realNameTip_txt = 2131296476;
        public static final int reg_realName_ipt = 2131296477;
        public static final int reg_realNumTip_txt = 2131296478;
        public static final int reg_realNum_ipt = 2131296479;
        public static final int reg_regist_btn = 2131296480;
        public static final int reg_repeatTip_txt = 2131296481;
        public static final int reg_repeat_ipt = 2131296482;
        public static final int reg_xieyi1_txt = 2131296483;
        public static final int reg_xieyi2_txt = 2131296484;
        public static final int space_text = 2131296507;
        public static final int textView2 = 2131296531;
        public static final int textView3 = 2131296532;
        public static final int textView4 = 2131296533;
        public static final int textView6 = 2131296534;
        public static final int textView7 = 2131296535;
        public static final int textView_tmp1 = 2131296536;
        public static final int textView_tmp2 = 2131296537;
        public static final int textView_tmp3 = 2131296538;
        public static final int textView_tmp4 = 2131296539;
        public static final int textView_tmp5 = 2131296540;
        public static final int text_verify = 2131296541;
        public static final int title = 2131296545;
        public static final int txt_agreeN_content = 2131296553;
        public static final int txt_agreeN_content2 = 2131296554;
        public static final int txt_agreeN_title = 2131296555;
        public static final int txt_agreeN_title2 = 2131296556;
        public static final int txt_agreeN_title4 = 2131296557;
        public static final int txt_agree_cancelTxt = 2131296558;
        public static final int txt_agree_confirmTxt = 2131296559;
        public static final int txt_agree_content = 2131296560;
        public static final int txt_agree_title = 2131296561;
        public static final int txt_permi_confirmTxt = 2131296562;
        public static final int txt_permi_content = 2131296563;
        public static final int txt_permi_title = 2131296564;
        public static final int xieyi_back = 2131296575;
        public static final int xieyi_close_iv = 2131296576;
        public static final int xieyi_content_txt = 2131296577;
        public static final int xieyi_title_txt = 2131296578;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_crash_dialog = 2131492892;
        public static final int dialog_normal_layout = 2131492896;
        public static final int fragment_agree = 2131492908;
        public static final int fragment_agree_noble = 2131492909;
        public static final int fragment_login = 2131492910;
        public static final int fragment_permission = 2131492911;
        public static final int fragment_regist = 2131492912;
        public static final int fragment_xieyi = 2131492913;
        public static final int layout_home = 2131492914;

        private layout() {
        }
    }

    public static final class string {
        public static final int apk_agreeN_agree = 2131689500;
        public static final int apk_agreeN_refuse = 2131689501;
        public static final int apk_agreeN_title = 2131689502;
        public static final int apk_agreeN_title2 = 2131689503;
        public static final int apk_agreeN_title3 = 2131689504;
        public static final int apk_agree_and = 2131689505;
        public static final int apk_agree_please = 2131689506;
        public static final int apk_agree_read = 2131689507;
        public static final int apk_agree_xiyi1 = 2131689508;
        public static final int apk_agree_xiyi2 = 2131689509;
        public static final int apk_agreement_check_1 = 2131689510;
        public static final int apk_agreement_check_2 = 2131689511;
        public static final int apk_agreement_force_tip = 2131689512;
        public static final int apk_agreement_tips_0 = 2131689513;
        public static final int apk_alert_basecancel = 2131689514;
        public static final int apk_alert_baseconfirm = 2131689515;
        public static final int apk_alert_basemsg = 2131689516;
        public static final int apk_alert_basetitle = 2131689517;
        public static final int apk_chat_err_0 = 2131689518;
        public static final int apk_chat_err_1 = 2131689519;
        public static final int apk_chat_err_2 = 2131689520;
        public static final int apk_chat_tips_0 = 2131689521;
        public static final int apk_clearcache_fail = 2131689522;
        public static final int apk_clearcache_success = 2131689523;
        public static final int apk_exit_cancel = 2131689524;
        public static final int apk_exit_confirm = 2131689525;
        public static final int apk_exit_msg = 2131689526;
        public static final int apk_exit_title = 2131689527;
        public static final int apk_logfile_error = 2131689528;
        public static final int apk_logfile_success = 2131689529;
        public static final int apk_login_failed = 2131689530;
        public static final int apk_login_realname = 2131689531;
        public static final int apk_login_tips_0 = 2131689532;
        public static final int apk_login_tips_1 = 2131689533;
        public static final int apk_login_tips_2 = 2131689534;
        public static final int apk_login_young = 2131689535;
        public static final int apk_logout_tips_0 = 2131689536;
        public static final int apk_logout_tips_1 = 2131689537;
        public static final int apk_logout_tips_2 = 2131689538;
        public static final int apk_logout_tips_3 = 2131689539;
        public static final int apk_logout_tips_4 = 2131689540;
        public static final int apk_logout_tips_5 = 2131689541;
        public static final int apk_logout_tips_6 = 2131689542;
        public static final int apk_logout_tips_7 = 2131689543;
        public static final int apk_logout_tips_8 = 2131689544;
        public static final int apk_pay_err_0 = 2131689545;
        public static final int apk_pay_wait = 2131689546;
        public static final int apk_refuse2_msg = 2131689547;
        public static final int apk_refuse_cancel = 2131689548;
        public static final int apk_refuse_confirm = 2131689549;
        public static final int apk_refuse_msg = 2131689550;
        public static final int apk_refuse_title = 2131689551;
        public static final int apk_regist_success = 2131689552;
        public static final int apk_res_download_tips_0 = 2131689553;
        public static final int apk_res_download_tips_1 = 2131689554;
        public static final int apk_res_download_tips_2 = 2131689555;
        public static final int apk_res_download_tips_3 = 2131689556;
        public static final int apk_res_download_tips_4 = 2131689557;
        public static final int apk_run_err_0 = 2131689558;
        public static final int apk_run_err_1 = 2131689559;
        public static final int apk_run_tips_0 = 2131689560;
        public static final int apk_update_context_0 = 2131689561;
        public static final int apk_update_context_1 = 2131689562;
        public static final int apk_update_err_tips_0 = 2131689563;
        public static final int apk_update_err_tips_1 = 2131689564;
        public static final int apk_update_err_tips_3 = 2131689565;
        public static final int apk_update_err_tips_4 = 2131689566;
        public static final int apk_update_net_err_0 = 2131689567;
        public static final int apk_update_net_err_1 = 2131689568;
        public static final int apk_update_net_err_2 = 2131689569;
        public static final int apk_update_net_err_3 = 2131689570;
        public static final int apk_update_net_err_4 = 2131689571;
        public static final int apk_upload_err_0 = 2131689572;
        public static final int apk_webview_crash = 2131689573;
        public static final int apk_xieyi_agree_content = 2131689574;
        public static final int apk_xieyi_agree_link1 = 2131689575;
        public static final int apk_xieyi_agree_link2 = 2131689576;
        public static final int audio_time_max = 2131689578;
        public static final int change_wifi_tips_cancel = 2131689579;
        public static final int change_wifi_tips_confirm = 2131689580;
        public static final int change_wifi_tips_msg = 2131689581;
        public static final int change_wifi_tips_title = 2131689582;
        public static final int check_info_exit = 2131689583;
        public static final int check_info_message = 2131689584;
        public static final int check_info_setting = 2131689585;
        public static final int check_info_title = 2131689586;
        public static final int enter_game_step_1 = 2131689589;
        public static final int enter_game_step_2 = 2131689590;
        public static final int enter_game_step_3 = 2131689591;
        public static final int enter_game_step_4 = 2131689592;
        public static final int enter_game_step_5 = 2131689593;
        public static final int enter_game_step_6 = 2131689594;
        public static final int enter_game_step_7 = 2131689595;
        public static final int my_app_login = 2131689649;
        public static final int permission_iknow = 2131689654;
        public static final int permission_intro = 2131689655;
        public static final int permission_intro_phone = 2131689656;
        public static final int permission_intro_sdcard = 2131689657;
        public static final int permission_title = 2131689658;

        private string() {
        }
    }

    public static final class style {
        public static final int CustomDialog = 2131755171;
        public static final int MAgreementDialogTheme = 2131755208;
        public static final int MyLoginDialogTheme = 2131755209;

        private style() {
        }
    }

    public static final class styleable {
        public static final int CustomView_colorAccent = 0;
        public static final int CustomView_colorPrimary = 1;
        public static final int CustomView_colorPrimaryDark = 2;
        public static final int CustomView_colorPrimaryVariant = 3;
        public static final int[] CustomView = new int[]{R.attr.colorAccent, R.attr.colorPrimary, R.attr.colorPrimaryDark, R.attr.colorPrimaryVariant};

        private styleable() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2131886080;
        public static final int data_extraction_rules = 2131886081;

        private xml() {
        }
    }
}
