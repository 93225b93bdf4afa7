package com.valdaza.animation.changer;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int select_anims=0x7f050002;
        public static final int theme=0x7f050001;
        public static final int theme_values=0x7f050000;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int button_text=0x7f060000;
        public static final int text=0x7f060001;
    }
    public static final class drawable {
        public static final int animod_icon=0x7f020000;
        public static final int bg1=0x7f020001;
        public static final int btn_default=0x7f020002;
        public static final int btn_default_menu_large=0x7f020003;
        public static final int btn_disabled=0x7f020004;
        public static final int btn_disabled_menu_large=0x7f020005;
        public static final int btn_large=0x7f020006;
        public static final int btn_large_menu=0x7f020007;
        public static final int btn_pressed=0x7f020008;
        public static final int btn_pressed_menu_large=0x7f020009;
        public static final int dialog_bg=0x7f02000a;
        public static final int ic_dialog_help=0x7f02000b;
        public static final int ic_dialog_info=0x7f02000c;
        public static final int ic_dialog_powerdown=0x7f02000d;
        public static final int ic_menu_exit=0x7f02000e;
        public static final int ic_menu_info=0x7f02000f;
        public static final int ic_menu_market=0x7f020010;
        public static final int ic_menu_previews=0x7f020011;
        public static final int ic_menu_reboot=0x7f020012;
        public static final int ic_menu_settings=0x7f020013;
        public static final int icon=0x7f020014;
        public static final int img_logo=0x7f020015;
        public static final int scrollbar_handle_vertical=0x7f020016;
        public static final int scrollbar_handle_vertical_track=0x7f020017;
        public static final int title_bg=0x7f020018;
        public static final int trans=0x7f020019;
    }
    public static final class id {
        public static final int ListItems=0x7f090009;
        public static final int Main_Layout=0x7f09000a;
        public static final int WebView=0x7f09000c;
        public static final int android_stock=0x7f090011;
        public static final int blur=0x7f090013;
        public static final int bounce=0x7f090012;
        public static final int buttons=0x7f090010;
        public static final int content=0x7f090004;
        public static final int drop_in=0x7f090014;
        public static final int flip=0x7f090015;
        public static final int fly_in=0x7f090017;
        public static final int fly_in_and_flip=0x7f090016;
        public static final int fold=0x7f090018;
        public static final int icon=0x7f090000;
        public static final int layout_title=0x7f090002;
        public static final int listText=0x7f09000d;
        public static final int logo=0x7f09000b;
        public static final int message=0x7f090005;
        public static final int negativeButton=0x7f090008;
        public static final int neutralButton=0x7f090007;
        public static final int positiveButton=0x7f090006;
        public static final int progress_large=0x01010000;
        public static final int s1=0x7f090003;
        public static final int title=0x7f090001;
        public static final int titleText=0x7f09000e;
        public static final int version_number=0x7f09000f;
    }
    public static final class layout {
        public static final int dialog=0x7f030000;
        public static final int link=0x7f030001;
        public static final int list_dialog=0x7f030002;
        public static final int load=0x7f030003;
        public static final int main_menu=0x7f030004;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int appinfo=0x7f070003;
        public static final int disclaimer=0x7f070005;
        public static final int newversion=0x7f070004;
        public static final int package_name=0x7f070002;
        public static final int ver=0x7f070001;
    }
    public static final class style {
        public static final int Button=0x7f080006;
        public static final int ButtonKill=0x7f080009;
        public static final int Button_Large=0x7f080007;
        public static final int Default=0x7f080000;
        public static final int Dialog=0x7f08000a;
        public static final int DialogButton=0x7f08000b;
        public static final int DialogText=0x7f08000c;
        public static final int DialogText_Title=0x7f08000d;
        public static final int Logo=0x7f080005;
        public static final int Main=0x7f080002;
        public static final int Scroll=0x7f080003;
        public static final int Title=0x7f080004;
        public static final int Trans=0x7f080001;
        public static final int Ver=0x7f080008;
    }
    public static final class xml {
        public static final int settings=0x7f040000;
    }
}
