package com.valtezo.app;

public final class R {
    private R() {}

    public static final class color {
        public static int blue = 2131034145;
        public static int blue_dark = 2131034146;
        public static int blue_soft = 2131034147;
        public static int bubble_ai = 2131034154;
        public static int gold = 2131034220;
        public static int gold_soft = 2131034221;
        public static int green = 2131034222;
        public static int green_soft = 2131034223;
        public static int haiti_red = 2131034224;
        public static int indigo = 2131034227;
        public static int ink = 2131034228;
        public static int line = 2131034229;
        public static int muted = 2131034881;
        public static int nav_item_color = 2131034882;
        public static int paper = 2131034885;
        public static int pink = 2131034886;
        public static int red = 2131034895;
        public static int red_soft = 2131034896;
        public static int tint = 2131034909;
        public static int white = 2131034912;

        private color() {}
    }

    public static final class drawable {
        public static int bg_bubble_ai = 2131165305;
        public static int bg_bubble_user = 2131165306;
        public static int bg_card = 2131165307;
        public static int bg_circle_blue = 2131165308;
        public static int bg_circle_gold = 2131165309;
        public static int bg_circle_gold_ring = 2131165310;
        public static int bg_circle_green = 2131165311;
        public static int bg_circle_indigo = 2131165312;
        public static int bg_circle_pink = 2131165313;
        public static int bg_circle_red = 2131165314;
        public static int bg_circle_send = 2131165315;
        public static int bg_dot_green = 2131165316;
        public static int bg_dot_grey = 2131165317;
        public static int bg_explain_box = 2131165318;
        public static int bg_hero = 2131165319;
        public static int bg_input = 2131165320;
        public static int bg_option = 2131165321;
        public static int bg_option_correct = 2131165322;
        public static int bg_option_wrong = 2131165323;
        public static int bg_pill_blue = 2131165324;
        public static int bg_pill_gold = 2131165325;
        public static int bg_podium_bronze = 2131165326;
        public static int bg_podium_gold = 2131165327;
        public static int bg_podium_silver = 2131165328;
        public static int bg_podium_step_bronze = 2131165329;
        public static int bg_podium_step_gold = 2131165330;
        public static int bg_podium_step_silver = 2131165331;
        public static int bg_progress = 2131165332;
        public static int bg_stats_row = 2131165333;
        public static int bg_tab_indicator = 2131165334;
        public static int ic_back = 2131165370;
        public static int ic_bell = 2131165371;
        public static int ic_book = 2131165372;
        public static int ic_chat_ai = 2131165379;
        public static int ic_chat_ai_neutral = 2131165380;
        public static int ic_check = 2131165381;
        public static int ic_chev = 2131165382;
        public static int ic_chip = 2131165383;
        public static int ic_clock = 2131165385;
        public static int ic_close = 2131165387;
        public static int ic_crown = 2131165388;
        public static int ic_download = 2131165389;
        public static int ic_exam = 2131165390;
        public static int ic_flame = 2131165391;
        public static int ic_globe = 2131165392;
        public static int ic_google = 2131165393;
        public static int ic_home = 2131165394;
        public static int ic_info = 2131165395;
        public static int ic_list = 2131165397;
        public static int ic_logout = 2131165398;
        public static int ic_mail = 2131165402;
        public static int ic_match = 2131165403;
        public static int ic_medal = 2131165404;
        public static int ic_moon = 2131165405;
        public static int ic_no_connection = 2131165410;
        public static int ic_notification = 2131165411;
        public static int ic_refresh = 2131165412;
        public static int ic_search = 2131165413;
        public static int ic_send = 2131165415;
        public static int ic_server_unavailable = 2131165416;
        public static int ic_sound = 2131165417;
        public static int ic_trophy = 2131165418;
        public static int ic_user = 2131165419;
        public static int logo = 2131165420;
        public static int logo_splash = 2131165421;

        private drawable() {}
    }

    public static final class id {
        public static int aboutVersion = 2131230734;
        public static int authLoading = 2131230806;
        public static int authSub = 2131230807;
        public static int authTitle = 2131230808;
        public static int bottomNav = 2131230820;
        public static int btnAgain = 2131230825;
        public static int btnBack = 2131230826;
        public static int btnGoogle = 2131230827;
        public static int btnGuest = 2131230828;
        public static int btnHome = 2131230829;
        public static int btnHomeGbAi = 2131230830;
        public static int btnHomeSearch = 2131230831;
        public static int btnLocalAccounts = 2131230832;
        public static int btnMatchLogin = 2131230833;
        public static int btnNext = 2131230834;
        public static int btnOfflineRetry = 2131230835;
        public static int btnQuit = 2131230836;
        public static int btnResolveLocalAccount = 2131230837;
        public static int btnSaveProfile = 2131230838;
        public static int btnSendContact = 2131230839;
        public static int btnSubmit = 2131230840;
        public static int btnToggleMode = 2131230841;
        public static int btnToggleReview = 2131230842;
        public static int cardCartes = 2131230847;
        public static int cardExam = 2131230848;
        public static int cardExams = 2131230849;
        public static int cardGbAi = 2131230850;
        public static int cardQcm = 2131230851;
        public static int cardSimulation = 2131230852;
        public static int cardUpdate = 2131230853;
        public static int cartesProgress = 2131230855;
        public static int cartesWebView = 2131230856;
        public static int contactEmail = 2131230878;
        public static int contactMessage = 2131230879;
        public static int contactName = 2131230880;
        public static int contactSubject = 2131230881;
        public static int editAvatar = 2131230930;
        public static int editError = 2131230931;
        public static int editProgress = 2131230932;
        public static int emptySubjects = 2131230937;
        public static int examMeta = 2131230942;
        public static int examName = 2131230943;
        public static int examsEmpty = 2131230944;
        public static int examsList = 2131230945;
        public static int examsLoading = 2131230946;
        public static int examsTabs = 2131230947;
        public static int explainBox = 2131230951;
        public static int explainText = 2131230952;
        public static int fieldClasse = 2131230954;
        public static int fieldName = 2131230955;
        public static int gbaiContent = 2131230972;
        public static int gbaiInput = 2131230973;
        public static int gbaiSend = 2131230974;
        public static int gbaiSuggestion1 = 2131230975;
        public static int gbaiSuggestion2 = 2131230976;
        public static int gbaiSuggestion3 = 2131230977;
        public static int gbaiThread = 2131230978;
        public static int gbaiWelcome = 2131230979;
        public static int groupClasse = 2131230986;
        public static int homeHello = 2131230995;
        public static int inputBio = 2131231009;
        public static int inputCity = 2131231010;
        public static int inputCountry = 2131231011;
        public static int inputEmail = 2131231012;
        public static int inputFirstName = 2131231013;
        public static int inputLastName = 2131231014;
        public static int inputName = 2131231015;
        public static int inputPassword = 2131231016;
        public static int inputPhone = 2131231017;
        public static int inputUsername = 2131231018;
        public static int laAvatar = 2131231026;
        public static int laName = 2131231027;
        public static int laStatus = 2131231028;
        public static int lastSyncText = 2131231030;
        public static int listRank = 2131231040;
        public static int listSubjects = 2131231041;
        public static int localAccountBanner = 2131231043;
        public static int localAccountMessage = 2131231044;
        public static int localAccountTitle = 2131231045;
        public static int localAccountsEmpty = 2131231046;
        public static int localAccountsList = 2131231047;
        public static int logoutLabel = 2131231048;
        public static int mainPager = 2131231050;
        public static int matchGuestState = 2131231053;
        public static int matchGuestSubtitle = 2131231054;
        public static int matchGuestTitle = 2131231055;
        public static int matchProgress = 2131231056;
        public static int matchWebView = 2131231057;
        public static int msgText = 2131231091;
        public static int myRankText = 2131231116;
        public static int nav_home = 2131231117;
        public static int nav_match = 2131231118;
        public static int nav_profile = 2131231119;
        public static int nav_rank = 2131231120;
        public static int nav_revise = 2131231121;
        public static int offlineIcon = 2131231141;
        public static int offlineState = 2131231142;
        public static int offlineSubtitle = 2131231143;
        public static int offlineTitle = 2131231144;
        public static int onlineDot = 2131231147;
        public static int onlineLabel = 2131231148;
        public static int optKey = 2131231163;
        public static int optMark = 2131231164;
        public static int optText = 2131231165;
        public static int optionsContainer = 2131231166;
        public static int pageImage = 2131231171;
        public static int pagesList = 2131231172;
        public static int pickerEmpty = 2131231183;
        public static int pickerList = 2131231184;
        public static int pickerTabs = 2131231185;
        public static int podium1 = 2131231187;
        public static int podium1Avatar = 2131231188;
        public static int podium1Name = 2131231189;
        public static int podium1Points = 2131231190;
        public static int podium2 = 2131231191;
        public static int podium2Avatar = 2131231192;
        public static int podium2Name = 2131231193;
        public static int podium2Points = 2131231194;
        public static int podium3 = 2131231195;
        public static int podium3Avatar = 2131231196;
        public static int podium3Name = 2131231197;
        public static int podium3Points = 2131231198;
        public static int podiumInclude = 2131231199;
        public static int profAvatar = 2131231204;
        public static int profEmail = 2131231205;
        public static int profName = 2131231206;
        public static int profOnlineDot = 2131231207;
        public static int profOnlineLabel = 2131231208;
        public static int profPoints = 2131231209;
        public static int quizCounter = 2131231212;
        public static int quizProgress = 2131231213;
        public static int quizQuestion = 2131231214;
        public static int quizScore = 2131231215;
        public static int quizSubject = 2131231216;
        public static int quizTimer = 2131231217;
        public static int quizTitle = 2131231218;
        public static int rankAvatar = 2131231220;
        public static int rankClasse = 2131231221;
        public static int rankMessage = 2131231222;
        public static int rankName = 2131231223;
        public static int rankPoints = 2131231224;
        public static int rankPos = 2131231225;
        public static int rankSyncDot = 2131231226;
        public static int rankSyncStatus = 2131231227;
        public static int rb9e = 2131231229;
        public static int rbNs4 = 2131231230;
        public static int rbPrefac = 2131231231;
        public static int resBad = 2131231234;
        public static int resGood = 2131231235;
        public static int resMsg = 2131231236;
        public static int resPct = 2131231237;
        public static int resPoints = 2131231238;
        public static int resTitle = 2131231239;
        public static int reviewContainer = 2131231241;
        public static int reviewExplainText = 2131231242;
        public static int reviewOptionsContainer = 2131231243;
        public static int reviewQuestionText = 2131231244;
        public static int reviewStatusIcon = 2131231245;
        public static int reviewToggleIcon = 2131231246;
        public static int reviewToggleLabel = 2131231247;
        public static int rowAbout = 2131231253;
        public static int rowChangeAvatar = 2131231254;
        public static int rowContact = 2131231255;
        public static int rowEditProfile = 2131231256;
        public static int rowLogout = 2131231257;
        public static int searchCount = 2131231269;
        public static int searchInput = 2131231270;
        public static int searchResults = 2131231271;
        public static int simCard9e = 2131231291;
        public static int simCardConcours = 2131231292;
        public static int simCardNs4 = 2131231293;
        public static int simPickerScroll = 2131231294;
        public static int simProgress = 2131231295;
        public static int simWebView = 2131231296;
        public static int srcAnswer = 2131231314;
        public static int srcQuestion = 2131231315;
        public static int statClasse = 2131231324;
        public static int statPoints = 2131231325;
        public static int statStreak = 2131231326;
        public static int streakChip = 2131231330;
        public static int subjCount = 2131231332;
        public static int subjIcon = 2131231333;
        public static int subjName = 2131231334;
        public static int swipeHome = 2131231338;
        public static int swipeMatch = 2131231339;
        public static int swipeRank = 2131231340;
        public static int switchAutoSync = 2131231341;
        public static int switchDarkMode = 2131231342;
        public static int switchReminders = 2131231343;
        public static int switchSound = 2131231344;
        public static int tabClasses = 2131231345;
        public static int tabIcon = 2131231346;
        public static int tabIndicator = 2131231347;
        public static int tabLabel = 2131231348;
        public static int topTitle = 2131231386;
        public static int versionText = 2131231401;
        public static int viewerLoading = 2131231409;
        public static int viewerStatus = 2131231410;
        public static int yearTitle = 2131231423;

        private id() {}
    }

    public static final class layout {
        public static int activity_about = 2131427356;
        public static int activity_auth = 2131427357;
        public static int activity_cartes = 2131427358;
        public static int activity_contact = 2131427359;
        public static int activity_exam_viewer = 2131427360;
        public static int activity_exams = 2131427361;
        public static int activity_gbai = 2131427362;
        public static int activity_local_accounts = 2131427363;
        public static int activity_main = 2131427364;
        public static int activity_picker = 2131427365;
        public static int activity_profile_edit = 2131427366;
        public static int activity_quiz = 2131427367;
        public static int activity_result = 2131427368;
        public static int activity_search = 2131427369;
        public static int activity_simulation = 2131427370;
        public static int activity_splash = 2131427371;
        public static int fragment_home = 2131427388;
        public static int fragment_match = 2131427389;
        public static int fragment_profile = 2131427390;
        public static int fragment_rank = 2131427391;
        public static int fragment_revise = 2131427392;
        public static int include_offline_state = 2131427395;
        public static int include_podium = 2131427396;
        public static int include_topbar = 2131427397;
        public static int item_bottom_tab = 2131427398;
        public static int item_exam_file = 2131427399;
        public static int item_exam_year = 2131427400;
        public static int item_gbai_ai = 2131427401;
        public static int item_gbai_user = 2131427402;
        public static int item_local_account = 2131427403;
        public static int item_option = 2131427404;
        public static int item_pdf_page = 2131427405;
        public static int item_rank = 2131427406;
        public static int item_rank_header = 2131427407;
        public static int item_review_question = 2131427408;
        public static int item_search = 2131427409;
        public static int item_subject = 2131427410;

        private layout() {}
    }

    public static final class menu {
        public static int bottom_nav = 2131558400;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {}
    }

    public static final class raw {
        public static int correct = 2131755008;
        public static int finish = 2131755009;
        public static int tap = 2131755011;
        public static int wrong = 2131755012;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int dark_mode_label = 2131820609;
        public static int gcm_defaultSenderId = 2131820616;
        public static int google_api_key = 2131820617;
        public static int google_app_id = 2131820618;
        public static int google_crash_reporting_api_key = 2131820619;
        public static int google_storage_bucket = 2131820620;
        public static int offline_label = 2131820724;
        public static int online_label = 2131820725;
        public static int project_id = 2131820731;
        public static int tab_home = 2131820739;
        public static int tab_match = 2131820740;
        public static int tab_profile = 2131820741;
        public static int tab_rank = 2131820742;
        public static int tab_revise = 2131820743;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131886091;
        public static int BtnGhost = 2131886368;
        public static int BtnPrimary = 2131886369;
        public static int CardBox = 2131886370;
        public static int SplashTheme = 2131886487;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2132017152;
        public static int full_backup_content = 2132017153;
        public static int network_security_config = 2132017154;

        private xml() {}
    }
}
