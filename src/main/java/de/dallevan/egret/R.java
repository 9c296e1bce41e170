package de.dallevan.egret;

public final class R {
    private R() {
    }

    public static final class color {
        public static int colorPrimary = 2131099703;
        public static int colorPrimaryDark = 2131099704;
        public static int iconBackground = 2131099781;
        public static int splashscreen_background = 2131100454;

        private color() {
        }
    }

    public static final class drawable {
        public static int assets_images_demotour_de_demostep1 = 2131230896;
        public static int assets_images_demotour_de_demostep2 = 2131230897;
        public static int assets_images_demotour_de_demostep3 = 2131230898;
        public static int assets_images_demotour_de_demostep4 = 2131230899;
        public static int assets_images_demotour_en_demostep1 = 2131230900;
        public static int assets_images_demotour_en_demostep2 = 2131230901;
        public static int assets_images_demotour_en_demostep3 = 2131230902;
        public static int assets_images_demotour_en_demostep4 = 2131230903;
        public static int assets_images_egretgt_cover = 2131230904;
        public static int assets_images_egretgt_fullprofile = 2131230905;
        public static int assets_images_egretgt_scooterfront = 2131230906;
        public static int assets_images_egretgt_scooterfrontlighted = 2131230907;
        public static int assets_images_egretgt_scooterprofile = 2131230908;
        public static int assets_images_egretgts_cover = 2131230909;
        public static int assets_images_egretgts_fullprofile = 2131230910;
        public static int assets_images_egretgts_scooterfront = 2131230911;
        public static int assets_images_egretgts_scooterfrontlighted = 2131230912;
        public static int assets_images_egretgts_scooterprofile = 2131230913;
        public static int assets_images_egretone_cover = 2131230914;
        public static int assets_images_egretone_fullprofile = 2131230915;
        public static int assets_images_egretone_scooterfront = 2131230916;
        public static int assets_images_egretone_scooterfrontlighted = 2131230917;
        public static int assets_images_egretone_scooterprofile = 2131230918;
        public static int assets_images_egretpro_cover = 2131230919;
        public static int assets_images_egretpro_fullprofile = 2131230920;
        public static int assets_images_egretpro_scooterfront = 2131230921;
        public static int assets_images_egretpro_scooterfrontlighted = 2131230922;
        public static int assets_images_egretpro_scooterprofile = 2131230923;
        public static int assets_images_egretprofx_cover = 2131230924;
        public static int assets_images_egretunit_cover = 2131230925;
        public static int assets_images_egretunit_fullprofile = 2131230926;
        public static int assets_images_egretunit_scooterfront = 2131230927;
        public static int assets_images_egretunit_scooterfrontlighted = 2131230928;
        public static int assets_images_egretunit_scooterprofile = 2131230929;
        public static int assets_images_egretx_cover = 2131230930;
        public static int assets_images_egretx_fullprofile = 2131230931;
        public static int assets_images_egretx_scooterfront = 2131230932;
        public static int assets_images_egretx_scooterfrontlighted = 2131230933;
        public static int assets_images_egretx_scooterprofile = 2131230934;
        public static int assets_images_egretxprime_cover = 2131230935;
        public static int assets_images_egretxultra_cover = 2131230936;
        public static int assets_images_ey6_cover = 2131230937;
        public static int assets_images_ey6_fullprofile = 2131230938;
        public static int assets_images_ey6_scooterfront = 2131230939;
        public static int assets_images_ey6_scooterfrontlighted = 2131230940;
        public static int assets_images_ey6_scooterprofile = 2131230941;
        public static int assets_images_ey7_cover = 2131230942;
        public static int assets_images_ey7_fullprofile = 2131230943;
        public static int assets_images_ey7_scooterfront = 2131230944;
        public static int assets_images_ey7_scooterfrontlighted = 2131230945;
        public static int assets_images_ey7_scooterprofile = 2131230946;
        public static int assets_images_eys_cover = 2131230947;
        public static int assets_images_eys_fullprofile = 2131230948;
        public static int assets_images_eys_scooterfront = 2131230949;
        public static int assets_images_eys_scooterfrontlighted = 2131230950;
        public static int assets_images_eys_scooterprofile = 2131230951;
        public static int assets_images_eyx1_cover = 2131230952;
        public static int assets_images_eyx1_fullprofile = 2131230953;
        public static int assets_images_eyx1_scooterfront = 2131230954;
        public static int assets_images_eyx1_scooterfrontlighted = 2131230955;
        public static int assets_images_eyx1_scooterprofile = 2131230956;
        public static int assets_images_eyx2_cover = 2131230957;
        public static int assets_images_eyx2_fullprofile = 2131230958;
        public static int assets_images_eyx2_scooterfront = 2131230959;
        public static int assets_images_eyx2_scooterfrontlighted = 2131230960;
        public static int assets_images_eyx2_scooterprofile = 2131230961;
        public static int assets_images_eyx3_cover = 2131230962;
        public static int assets_images_eyx3_fullprofile = 2131230963;
        public static int assets_images_eyx3_scooterfront = 2131230964;
        public static int assets_images_eyx3_scooterfrontlighted = 2131230965;
        public static int assets_images_eyx3_scooterprofile = 2131230966;
        public static int assets_images_icons_chatbot_profile_pictture = 2131230967;
        public static int assets_images_icons_services = 2131230968;
        public static int assets_images_icons_wrench = 2131230969;
        public static int assets_images_noscooter_cover = 2131230970;
        public static int assets_images_noscooter_scooterprofile = 2131230971;
        public static int assets_images_underconstruction = 2131230972;
        public static int ic_launcher_background = 2131231109;
        public static int node_modules_reactnativeelementdropdown_src_assets_close = 2131231182;
        public static int node_modules_reactnativeelementdropdown_src_assets_down = 2131231183;
        public static int node_modules_reactnativeuilib_src_assets_internal_icons_check = 2131231184;
        public static int node_modules_reactnativeuilib_src_assets_internal_icons_checkmarksmall = 2131231185;
        public static int node_modules_reactnativeuilib_src_assets_internal_icons_checksmall = 2131231186;
        public static int node_modules_reactnativeuilib_src_assets_internal_icons_chevrondown = 2131231187;
        public static int node_modules_reactnativeuilib_src_assets_internal_icons_exclamationsmall = 2131231188;
        public static int node_modules_reactnativeuilib_src_assets_internal_icons_minusoutline = 2131231189;
        public static int node_modules_reactnativeuilib_src_assets_internal_icons_minusoutlinesmall = 2131231190;
        public static int node_modules_reactnativeuilib_src_assets_internal_icons_minussmall = 2131231191;
        public static int node_modules_reactnativeuilib_src_assets_internal_icons_plusoutline = 2131231192;
        public static int node_modules_reactnativeuilib_src_assets_internal_icons_plusoutlinesmall = 2131231193;
        public static int node_modules_reactnativeuilib_src_assets_internal_icons_plussmall = 2131231194;
        public static int node_modules_reactnativeuilib_src_assets_internal_icons_search = 2131231195;
        public static int node_modules_reactnativeuilib_src_assets_internal_icons_x = 2131231196;
        public static int node_modules_reactnativeuilib_src_assets_internal_icons_xflat = 2131231197;
        public static int node_modules_reactnativeuilib_src_assets_internal_icons_xmedium = 2131231198;
        public static int node_modules_reactnativeuilib_src_assets_internal_icons_xsmall = 2131231199;
        public static int node_modules_reactnativeuilib_src_assets_internal_images_gradient = 2131231200;
        public static int node_modules_reactnativeuilib_src_assets_internal_images_gradientoverlay = 2131231201;
        public static int node_modules_reactnativeuilib_src_assets_internal_images_gradientoverlayhigh = 2131231202;
        public static int node_modules_reactnativeuilib_src_assets_internal_images_gradientoverlaylow = 2131231203;
        public static int node_modules_reactnativeuilib_src_assets_internal_images_gradientoverlaymedium = 2131231204;
        public static int node_modules_reactnativeuilib_src_assets_internal_images_hinttipmiddle = 2131231205;
        public static int node_modules_reactnativeuilib_src_assets_internal_images_hinttipside = 2131231206;
        public static int node_modules_reactnativeuilib_src_assets_internal_images_transparentswatch = 2131231207;
        public static int node_modules_reactnativeuilib_src_components_fader_gradientbottom = 2131231208;
        public static int node_modules_reactnativeuilib_src_components_fader_gradientleft = 2131231209;
        public static int node_modules_reactnativeuilib_src_components_fader_gradientright = 2131231210;
        public static int node_modules_reactnativeuilib_src_components_fader_gradienttop = 2131231211;
        public static int node_modules_reactnativeuilib_src_components_floatingbutton_gradient = 2131231212;
        public static int node_modules_reactnativeuilib_src_components_stackaggregator_assets_arrowdown = 2131231213;
        public static int node_modules_reactnativeuilib_src_incubator_calendar_assets_arrowback = 2131231214;
        public static int node_modules_reactnativeuilib_src_incubator_calendar_assets_arrownext = 2131231215;
        public static int node_modules_reactnativeuilib_src_incubator_calendar_assets_up = 2131231216;
        public static int node_modules_reactnativeuilib_src_incubator_toast_assets_checkmarkflat = 2131231217;
        public static int node_modules_reactnativeuilib_src_incubator_toast_assets_exclamationfill = 2131231218;
        public static int node_modules_reactnativeuilib_src_incubator_toast_assets_info = 2131231219;
        public static int node_modules_reactnativeuilib_src_incubator_toast_assets_redcloud = 2131231220;
        public static int node_modules_reactnavigation_drawer_src_views_assets_toggledrawericon = 2131231221;
        public static int node_modules_reactnavigation_elements_src_assets_backicon = 2131231222;
        public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 2131231223;
        public static int rn_edit_text_material = 2131231241;
        public static int splashscreen_logo = 2131231243;

        private drawable() {
        }
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131427398;

        private integer() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_foreground = 2131755009;
        public static int ic_launcher_round = 2131755010;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int assets_fonts_lato = 2131886080;
        public static int assets_fonts_latoblack = 2131886081;
        public static int assets_fonts_latobold = 2131886082;
        public static int assets_fonts_poppins = 2131886083;
        public static int assets_fonts_poppinsbold = 2131886084;
        public static int assets_fonts_poppinssemibold = 2131886085;
        public static int assets_videos_loginvideo = 2131886086;
        public static int keep = 2131886087;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131951645;
        public static int expo_runtime_version = 2131951776;
        public static int expo_splash_screen_resize_mode = 2131951777;
        public static int expo_splash_screen_status_bar_translucent = 2131951778;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2132017165;
        public static int Theme_App_SplashScreen = 2132017731;

        private style() {
        }
    }
}
