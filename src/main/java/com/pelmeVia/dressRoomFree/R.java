package com.pelmeVia.dressRoomFree;

public final class R {
    public static final class attr {
        public static final int backgroundColor=0x7f010001;
        public static final int isGoneWithoutAd=0x7f010007;
        public static final int keywords=0x7f010005;
        public static final int primaryTextColor=0x7f010003;
        public static final int refreshInterval=0x7f010006;
        public static final int secondaryTextColor=0x7f010004;
        public static final int testing=0x7f010000;
        public static final int textColor=0x7f010002;
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int ad=0x7f060001;
        public static final int glSurface=0x7f060000;
    }
    public static final class layout {
        public static final int init=0x7f030000;
    }
    public static final class raw {
        public static final int bg=0x7f040000;
        public static final int camera=0x7f040001;
        public static final int click=0x7f040002;
        public static final int drawer=0x7f040003;
        public static final int play=0x7f040004;
        public static final int roombg=0x7f040005;
        public static final int select=0x7f040006;
        public static final int wastebin=0x7f040007;
    }
    public static final class string {
        public static final int app_desc=0x7f050001;
        public static final int app_name=0x7f050000;
    }
    public static final class styleable {
        public static final int[] com_admob_android_ads_AdView={
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007
        };
        public static final int com_admob_android_ads_AdView_backgroundColor=1;
        public static final int com_admob_android_ads_AdView_isGoneWithoutAd=7;
        public static final int com_admob_android_ads_AdView_keywords=5;
        public static final int com_admob_android_ads_AdView_primaryTextColor=3;
        public static final int com_admob_android_ads_AdView_refreshInterval=6;
        public static final int com_admob_android_ads_AdView_secondaryTextColor=4;
        public static final int com_admob_android_ads_AdView_testing=0;
        public static final int com_admob_android_ads_AdView_textColor=2;
    }
}
