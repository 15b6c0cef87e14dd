package id.valbetec.android;

public final class R {

    public static final class anim {
        public static final int swipe_up = 2130968576;

        private anim() {
        }
    }

    public static final class array {
        public static final int tab_name = 2130903040;

        private array() {
        }
    }

    public static final class color {
        public static final int bg_chip_state_list = 2131099686;
        public static final int colorAccent = 2131099703;
        public static final int colorPrimary = 2131099704;
        public static final int colorPrimaryDark = 2131099705;

        private color() {
        }
    }

    public static final class drawable {
        public static final int arrow_back = 2131230808;
        public static final int back_btn_arrow = 2131230821;
        public static final int button_bg = 2131230830;
        public static final int button_border = 2131230831;
        public static final int button_normal = 2131230832;
        public static final int button_selected = 2131230833;
        public static final int choose_category = 2131230834;
        public static final int circle_bg = 2131230835;
        public static final int cover = 2131230855;
        public static final int curved_bg = 2131230856;
        public static final int curved_shape = 2131230857;
        public static final int custom_progressbar = 2131230858;
        public static final int edittext_border = 2131230865;
        public static final int edittext_border_bottom = 2131230866;
        public static final int empty_avatar = 2131230867;
        public static final int fb = 2131230868;
        public static final int flat_bg = 2131230869;
        public static final int funny = 2131230870;
        public static final int handle = 2131230875;
        public static final int headline_text_bg = 2131230876;
        public static final int ic_launcher = 2131230877;
        public static final int ic_launcher_background = 2131230878;
        public static final int ic_launcher_foreground = 2131230879;
        public static final int ig = 2131230883;
        public static final int img_circle_shadow = 2131230884;
        public static final int info = 2131230885;
        public static final int ios_back_drawable = 2131230886;
        public static final int ios_off = 2131230887;
        public static final int ios_thumb = 2131230888;
        public static final int ios_thumb_disable = 2131230889;
        public static final int ios_thumb_selector = 2131230890;
        public static final int load_image = 2131230891;
        public static final int load_image_black = 2131230892;
        public static final int main_logo = 2131230893;
        public static final int more_menu = 2131230894;
        public static final int more_share = 2131230895;
        public static final int nav_arrow_back = 2131230898;
        public static final int nav_cancel = 2131230899;
        public static final int nav_shadow = 2131230900;
        public static final int news_icon = 2131230902;
        public static final int notif_icon = 2131230903;
        public static final int notification = 2131230904;
        public static final int orange_gradient = 2131230917;
        public static final int popular = 2131230918;
        public static final int popup_shadow = 2131230919;
        public static final int refresh = 2131230920;
        public static final int search = 2131230921;
        public static final int spinner_large = 2131230925;
        public static final int sport = 2131230926;
        public static final int sub_category_bg = 2131230927;
        public static final int swipe_up = 2131230928;
        public static final int tab_background = 2131230929;
        public static final int tab_background_selected = 2131230930;
        public static final int tab_layout_selector = 2131230931;
        public static final int tag_item_bg = 2131230932;
        public static final int tagar = 2131230933;
        public static final int ufi_more_light = 2131230937;
        public static final int verified_profile = 2131230938;
        public static final int video = 2131230939;
        public static final int video_icon = 2131230940;
        public static final int video_item_bg = 2131230941;
        public static final int wa = 2131230942;

        private drawable() {
        }
    }

    public static final class id {
        public static final int aboutBtn = 2131296266;
        public static final int ad_advertiser = 2131296320;
        public static final int ad_app_icon = 2131296321;
        public static final int ad_body = 2131296322;
        public static final int ad_call_to_action = 2131296323;
        public static final int ad_headline = 2131296324;
        public static final int ad_media = 2131296325;
        public static final int ad_price = 2131296327;
        public static final int ad_stars = 2131296328;
        public static final int ad_store = 2131296329;
        public static final int adsPlace = 2131296333;
        public static final int appVersionName = 2131296340;
        public static final int appbar = 2131296341;
        public static final int avatar = 2131296348;
        public static final int banner_ads_place = 2131296350;
        public static final int bitmapForIG = 2131296355;
        public static final int bottomTabLayoutShadow = 2131296360;
        public static final int bottom_tab_layout = 2131296361;
        public static final int cacheSize = 2131296370;
        public static final int cancelBtn = 2131296372;
        public static final int cancelDialogBtn = 2131296373;
        public static final int cancelWarningDialogBtn = 2131296374;
        public static final int centerBtn = 2131296376;
        public static final int chipCategoryGroup = 2131296383;
        public static final int chip_1 = 2131296384;
        public static final int chooseCategoryBtn = 2131296385;
        public static final int clearCacheBtn = 2131296387;
        public static final int closeBtn = 2131296390;
        public static final int contenHolder = 2131296395;
        public static final int content = 2131296396;
        public static final int content_frame = 2131296398;
        public static final int continueDialogBtn = 2131296399;
        public static final int continueWarningDialogBtn = 2131296400;
        public static final int copy_url = 2131296403;
        public static final int copyright_title = 2131296404;
        public static final int desc = 2131296418;
        public static final int description = 2131296419;
        public static final int descriptionHolder = 2131296420;
        public static final int drawer_layout = 2131296439;
        public static final int editBtn = 2131296445;
        public static final int fb = 2131296454;
        public static final int firstloader = 2131296459;
        public static final int header = 2131296475;
        public static final int historyBtn = 2131296477;
        public static final int homeBtn = 2131296480;
        public static final int image = 2131296488;
        public static final int image_caption = 2131296489;
        public static final int listview = 2131296510;
        public static final int load_failed = 2131296512;
        public static final int loader = 2131296513;
        public static final int loadmoreProgressBar = 2131296514;
        public static final int loadmoreProgressBarHolder = 2131296515;
        public static final int main_content = 2131296516;
        public static final int main_image = 2131296517;
        public static final int menusHolder = 2131296522;
        public static final int more_share = 2131296526;
        public static final int my_toolbar = 2131296531;
        public static final int native_ads_place = 2131296533;
        public static final int native_ads_place2 = 2131296534;
        public static final int newsAmount = 2131296537;
        public static final int notifAmount = 2131296540;
        public static final int notifBtn = 2131296541;
        public static final int open_in_chrome = 2131296548;
        public static final int originalUrlBtn = 2131296549;
        public static final int photoview = 2131296561;
        public static final int play_btn = 2131296563;
        public static final int privacyBtn = 2131296568;
        public static final int profileFullnameTv = 2131296569;
        public static final int profileHolder = 2131296570;
        public static final int profileUserAvatar = 2131296571;
        public static final int rateBtn = 2131296577;
        public static final int refresh = 2131296582;
        public static final int refreshBtn = 2131296583;
        public static final int reload = 2131296584;
        public static final int saveCategoryBtn = 2131296592;
        public static final int searchBtn = 2131296603;
        public static final int searchInput = 2131296604;
        public static final int shareBtn = 2131296618;
        public static final int sourceDomain = 2131296629;
        public static final int swipeRefreshLayout = 2131296653;
        public static final int swipeUpInstructionImg = 2131296654;
        public static final int swipeUpInstructionImgHolder = 2131296655;
        public static final int tab_icon = 2131296657;
        public static final int tab_title = 2131296658;
        public static final int tabs = 2131296659;
        public static final int tag_name = 2131296664;
        public static final int tags_place = 2131296674;
        public static final int template = 2131296675;
        public static final int textDialog = 2131296678;
        public static final int textDialogTitle = 2131296679;
        public static final int textWarningDialog = 2131296683;
        public static final int textWarningDialogTitle = 2131296684;
        public static final int thumbnail = 2131296689;
        public static final int time = 2131296690;
        public static final int title = 2131296691;
        public static final int title_small = 2131296693;
        public static final int titletv = 2131296695;
        public static final int topShadow = 2131296699;
        public static final int userEmail = 2131296714;
        public static final int userName = 2131296715;
        public static final int username = 2131296716;
        public static final int videoview = 2131296718;
        public static final int viewPager = 2131296719;
        public static final int videosBtn = 2131296720;
        public static final int view_pager = 2131296721;
        public static final int viewpager = 2131296725;
        public static final int wa = 2131296728;
        public static final int watermark = 2131296729;
        public static final int webview = 2131296730;

        private id() {
        }
    }

    public static final class layout {
        public static final int chip_category_item = 2131492898;
        public static final int choose_category_layout = 2131492899;
        public static final int custom_dialog = 2131492900;
        public static final int custom_native_ads = 2131492901;
        public static final int dialog_update_available = 2131492916;
        public static final int failed_load = 2131492917;
        public static final int fragment_browser = 2131492918;
        public static final int fragment_history = 2131492919;
        public static final int fragment_home = 2131492920;
        public static final int fragment_news = 2131492921;
        public static final int fragment_notification = 2131492922;
        public static final int fragment_photoviewer = 2131492923;
        public static final int fragment_profile = 2131492924;
        public static final int fragment_search = 2131492925;
        public static final int fragment_setting = 2131492926;
        public static final int fragment_tags = 2131492927;
        public static final int fragment_trending = 2131492928;
        public static final int fragment_videos = 2131492929;
        public static final int home_activity = 2131492932;
        public static final int images_item = 2131492933;
        public static final int listview_item = 2131492934;
        public static final int load_more_progressbar = 2131492935;
        public static final int native_ads_place = 2131492938;
        public static final int news = 2131492939;
        public static final int news_content = 2131492940;
        public static final int news_detail = 2131492941;
        public static final int photoviewer_item = 2131492948;
        public static final int small_native_template_view = 2131492952;
        public static final int tab_item_bottom = 2131492958;
        public static final int tag_item = 2131492959;
        public static final int user_profile_header = 2131492960;
        public static final int video_content = 2131492961;
        public static final int warning_dialog = 2131492962;

        private layout() {
        }
    }

    public static final class menu {
        public static final int browser_menu = 2131558400;

        private menu() {
        }
    }

    public static final class string {
        public static final int APP_ID = 2131689472;
        public static final int app_name = 2131689501;
        public static final int app_open_ads_id = 2131689502;
        public static final int default_web_client_id = 2131689533;
        public static final int gcm_defaultSenderId = 2131689539;
        public static final int google_api_key = 2131689540;
        public static final int google_app_id = 2131689541;
        public static final int google_crash_reporting_api_key = 2131689542;
        public static final int google_storage_bucket = 2131689543;
        public static final int project_id = 2131689558;

        private string() {
        }
    }

    public static final class style {
        public static final int BottomTabLayout = 2131755203;
        public static final int LightMode = 2131755207;
        public static final int MyTabLayoutTextAppearance = 2131755208;

        private style() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2131886080;
        public static final int data_extraction_rules = 2131886081;
        public static final int network_security_config = 2131886083;

        private xml() {
        }
    }

    private R() {
    }
}
