package com.mimetia.sos;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int accent = 0x7f050019;
        public static int bg = 0x7f050022;
        public static int black = 0x7f050023;
        public static int card_shadow = 0x7f05002e;
        public static int danger = 0x7f05003e;
        public static int divider = 0x7f050069;
        public static int gradient_end = 0x7f05006e;
        public static int gradient_start = 0x7f05006f;
        public static int primary = 0x7f0502ff;
        public static int primary_dark = 0x7f050300;
        public static int primary_light = 0x7f050303;
        public static int primary_soft = 0x7f050306;
        public static int side = 0x7f050311;
        public static int success = 0x7f050312;
        public static int surface = 0x7f050313;
        public static int text_hint = 0x7f05031a;
        public static int text_primary = 0x7f05031b;
        public static int text_secondary = 0x7f05031c;
        public static int warning = 0x7f05031f;
        public static int white = 0x7f050320;
    }

    public static final class dimen {
        private dimen() {}
        public static int btn_radius = 0x7f060052;
        public static int card_radius = 0x7f060053;
        public static int input_radius = 0x7f06009c;
        public static int margin_lg = 0x7f06021e;
        public static int margin_md = 0x7f06021f;
        public static int margin_sm = 0x7f060220;
        public static int margin_xl = 0x7f060221;
        public static int margin_xs = 0x7f060222;
        public static int text_lg = 0x7f06031c;
        public static int text_md = 0x7f06031d;
        public static int text_sm = 0x7f06031e;
        public static int text_xl = 0x7f06031f;
        public static int text_xs = 0x7f060320;
        public static int text_xxl = 0x7f060321;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_card_action = 0x7f070079;
        public static int bg_card_white = 0x7f07007a;
        public static int bg_circle_white = 0x7f07007b;
        public static int bg_gradient = 0x7f07007c;
        public static int bg_input = 0x7f07007d;
        public static int bg_input_field = 0x7f07007e;
        public static int bg_livery = 0x7f07007f;
        public static int bg_nav_active = 0x7f070080;
        public static int bg_offline = 0x7f070081;
        public static int bg_online = 0x7f070082;
        public static int bg_stat_pill = 0x7f070083;
        public static int btn_primary_bg = 0x7f070088;
        public static int ic_launcher_fg = 0x7f0700b1;
        public static int ic_logo = 0x7f0700b2;
        public static int livery_tile = 0x7f0700bb;
        public static int ic_stat_pv = 0x7f0700bc;
    }

    public static final class font {
        private font() {}
        public static int cairo_black = 0x7f080000;
        public static int cairo_bold = 0x7f080001;
        public static int cairo_medium = 0x7f080002;
        public static int cairo_regular = 0x7f080003;
    }

    public static final class id {
        private id() {}
        public static int activeIndicator = 0x7f090045;
        public static int btnAccounting = 0x7f090065;
        public static int btnAdd = 0x7f090066;
        public static int btnAddEquipment = 0x7f090067;
        public static int btnAddPayment = 0x7f090068;
        public static int btnAll = 0x7f090069;
        public static int btnBack = 0x7f09006a;
        public static int btnCard = 0x7f09006b;
        public static int btnDebt = 0x7f09006c;
        public static int btnDelete = 0x7f09006d;
        public static int btnDetails = 0x7f09006e;
        public static int btnEdit = 0x7f09006f;
        public static int btnFree = 0x7f090070;
        public static int btnIcu = 0x7f090071;
        public static int btnInsurance = 0x7f090072;
        public static int btnInvoice = 0x7f090073;
        public static int btnLogin = 0x7f090074;
        public static int btnLogout = 0x7f090075;
        public static int btnMenu = 0x7f090076;
        public static int btnNewPromissory = 0x7f090077;
        public static int btnNext = 0x7f090078;
        public static int btnPaid = 0x7f090079;
        public static int btnPrint = 0x7f09007a;
        public static int btnPromissory = 0x7f09007b;
        public static int btnReport = 0x7f09007c;
        public static int btnSave = 0x7f09007d;
        public static int btnViewInvoice = 0x7f09007e;
        public static int cardChecklist = 0x7f090083;
        public static int cardEquipment = 0x7f090084;
        public static int cardInvoices = 0x7f090085;
        public static int cardMyCard = 0x7f090086;
        public static int cardNewPatient = 0x7f090087;
        public static int cardPatients = 0x7f090088;
        public static int cardPayments = 0x7f090089;
        public static int cardSos = 0x7f09008a;
        public static int containerCaseTypes = 0x7f0900a2;
        public static int containerEquipment = 0x7f0900a3;
        public static int containerPatientInfo = 0x7f0900a4;
        public static int containerPayments = 0x7f0900a5;
        public static int containerVitals = 0x7f0900a6;
        public static int drawerLayout = 0x7f0900d0;
        public static int etCenterNumber = 0x7f0900df;
        public static int etCityCode = 0x7f0900e0;
        public static int etPassword = 0x7f0900e1;
        public static int etSearch = 0x7f0900e2;
        public static int etUsername = 0x7f0900e3;
        public static int formContainer = 0x7f0900f5;
        public static int fragmentContainer = 0x7f0900f6;
        public static int ivDrawerLogo = 0x7f09011a;
        public static int ivLogo = 0x7f09011b;
        public static int ivPhoto = 0x7f09011c;
        public static int layoutConnectionBadge = 0x7f090121;
        public static int navDrawer = 0x7f090167;
        public static int navItemsContainer = 0x7f090168;
        public static int progress = 0x7f09019f;
        public static int progressForm = 0x7f0901a0;
        public static int progressLogin = 0x7f0901a1;
        public static int recyclerView = 0x7f0901a7;
        public static int stepCenter = 0x7f0901e8;
        public static int stepLogin = 0x7f0901e9;
        public static int swipeRefresh = 0x7f0901ef;
        public static int toolbar = 0x7f090213;
        public static int tvAbout = 0x7f09021f;
        public static int tvAmount = 0x7f090220;
        public static int tvBackBtn = 0x7f090221;
        public static int tvBadge = 0x7f090222;
        public static int tvCenterCode = 0x7f090223;
        public static int tvCenterError = 0x7f090224;
        public static int tvCenterName = 0x7f090225;
        public static int tvCenterPreview = 0x7f090226;
        public static int tvConnectionDot = 0x7f090227;
        public static int tvDate = 0x7f090228;
        public static int tvDrawerCenter = 0x7f090229;
        public static int tvDrawerName = 0x7f09022a;
        public static int tvDrawerRole = 0x7f09022b;
        public static int tvEmpty = 0x7f09022c;
        public static int tvEqTotal = 0x7f09022d;
        public static int tvFormTitle = 0x7f09022e;
        public static int tvFromCity = 0x7f09022f;
        public static int tvIcon = 0x7f090230;
        public static int tvIdNumber = 0x7f090231;
        public static int tvInactive = 0x7f090232;
        public static int tvInvoiceTitle = 0x7f090233;
        public static int tvJob = 0x7f090234;
        public static int tvLoginError = 0x7f090235;
        public static int tvName = 0x7f090236;
        public static int tvNavIcon = 0x7f090237;
        public static int tvNavLabel = 0x7f090238;
        public static int tvOffline = 0x7f090239;
        public static int tvPatientName = 0x7f09023a;
        public static int tvPaymentBadge = 0x7f09023b;
        public static int tvPaymentType = 0x7f09023c;
        public static int tvPendingCount = 0x7f09023d;
        public static int tvPhone1 = 0x7f09023e;
        public static int tvPhone2 = 0x7f09023f;
        public static int tvPrice = 0x7f090240;
        public static int tvReceiptNo = 0x7f090241;
        public static int tvReceiptNumber = 0x7f090242;
        public static int tvRemaining = 0x7f090243;
        public static int tvSub = 0x7f090244;
        public static int tvSubtitle = 0x7f090245;
        public static int tvSyncStatus = 0x7f090246;
        public static int tvTitle = 0x7f090247;
        public static int tvToCity = 0x7f090248;
        public static int tvTodayCount = 0x7f090249;
        public static int tvTogglePass = 0x7f09024a;
        public static int tvTransferTo = 0x7f09024b;
        public static int tvVersion = 0x7f09024c;
        public static int tvWelcome = 0x7f09024d;
    }

    public static final class layout {
        private layout() {}
        public static int activity_login = 0x7f0c001c;
        public static int activity_main = 0x7f0c001d;
        public static int activity_splash = 0x7f0c001e;
        public static int fragment_dashboard = 0x7f0c002f;
        public static int fragment_employees = 0x7f0c0030;
        public static int fragment_form = 0x7f0c0031;
        public static int fragment_invoice = 0x7f0c0032;
        public static int fragment_list_common = 0x7f0c0033;
        public static int fragment_patient_detail = 0x7f0c0034;
        public static int fragment_patients = 0x7f0c0035;
        public static int item_card_common = 0x7f0c0038;
        public static int item_employee = 0x7f0c0039;
        public static int item_nav = 0x7f0c003a;
        public static int item_patient = 0x7f0c003b;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
    }

    public static final class raw {
        private raw() {}
        public static int sos_alarm = 0x7f100001;
        public static int sos_bell = 0x7f100002;
        public static int sos_hilo = 0x7f100003;
        public static int sos_pulse = 0x7f100004;
        public static int sos_siren = 0x7f100005;
    }

    public static final class string {
        private string() {}
        public static int accounting = 0x7f11001b;
        public static int app_name = 0x7f11001d;
        public static int back = 0x7f11001f;
        public static int bridge = 0x7f110026;
        public static int center_code_hint = 0x7f11002e;
        public static int center_number = 0x7f11002f;
        public static int center_number_hint = 0x7f110030;
        public static int checklist = 0x7f110034;
        public static int city_code = 0x7f110035;
        public static int connecting = 0x7f110049;
        public static int dashboard = 0x7f11004a;
        public static int employees = 0x7f11004b;
        public static int enter = 0x7f11004c;
        public static int error_login = 0x7f11004f;
        public static int error_required = 0x7f110050;
        public static int gcm_defaultSenderId = 0x7f110055;
        public static int google_api_key = 0x7f110056;
        public static int google_app_id = 0x7f110057;
        public static int google_crash_reporting_api_key = 0x7f110058;
        public static int google_storage_bucket = 0x7f110059;
        public static int insurance = 0x7f11005c;
        public static int invoices = 0x7f11005d;
        public static int login = 0x7f11005f;
        public static int logout = 0x7f110060;
        public static int my_card = 0x7f1100c5;
        public static int my_profile = 0x7f1100c6;
        public static int new_patient = 0x7f1100c7;
        public static int next = 0x7f1100c8;
        public static int offline_mode = 0x7f1100c9;
        public static int password = 0x7f1100ca;
        public static int patients = 0x7f1100d0;
        public static int pricing = 0x7f1100d1;
        public static int profiles = 0x7f1100d2;
        public static int project_id = 0x7f1100d3;
        public static int promissories = 0x7f1100d4;
        public static int security = 0x7f1100d9;
        public static int settings = 0x7f1100da;
        public static int sync_done = 0x7f1100de;
        public static int syncing = 0x7f1100df;
        public static int updates = 0x7f1100e0;
        public static int username = 0x7f1100e1;
        public static int users = 0x7f1100e2;
        public static int vehicles = 0x7f1100e3;
        public static int version = 0x7f1100e4;
    }

    public static final class style {
        private style() {}
        public static int BtnOutline = 0x7f12011f;
        public static int BtnPrimary = 0x7f120120;
        public static int InputField = 0x7f120124;
        public static int SectionTitle = 0x7f120158;
        public static int Theme_MimetiaSOS = 0x7f120275;
        public static int Theme_MimetiaSOS_Splash = 0x7f120276;
        public static int LangLtr = 0x7f120277;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f140000;
    }
}
