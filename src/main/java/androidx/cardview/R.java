package androidx.cardview;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int cardBackgroundColor = 0x7f030071;
        public static final int cardCornerRadius = 0x7f030072;
        public static final int cardElevation = 0x7f030073;
        public static final int cardMaxElevation = 0x7f030075;
        public static final int cardPreventCornerOverlap = 0x7f030076;
        public static final int cardUseCompatPadding = 0x7f030077;
        public static final int contentPadding = 0x7f0300d9;
        public static final int contentPaddingBottom = 0x7f0300da;
        public static final int contentPaddingLeft = 0x7f0300db;
        public static final int contentPaddingRight = 0x7f0300dc;
        public static final int contentPaddingTop = 0x7f0300dd;
        public static final int cardViewStyle = 0x7f030078;
    }
    public static final class color {
        private color() {}

        public static final int cardview_dark_background = 0x7f05004b;
        public static final int cardview_light_background = 0x7f05004c;
        public static final int cardview_shadow_end_color = 0x7f05004d;
        public static final int cardview_shadow_start_color = 0x7f05004e;
    }
    public static final class dimen {
        private dimen() {}

        public static final int cardview_compat_inset_shadow = 0x7f060076;
        public static final int cardview_default_elevation = 0x7f060077;
        public static final int cardview_default_radius = 0x7f060078;
    }
    public static final class style {
        private style() {}

        public static final int Base_CardView = 0x7f100010;
        public static final int CardView = 0x7f1000de;
        public static final int CardView_Dark = 0x7f1000df;
        public static final int CardView_Light = 0x7f1000e0;
    }
    /** Attributes that can be used with a CardView. */
    public static final class styleable {
        private styleable() {}

        public static final int[] CardView = {
            0x0101013f, 0x01010140, 0x7f030071, 0x7f030072,
            0x7f030073, 0x7f030075, 0x7f030076, 0x7f030077,
            0x7f0300d9, 0x7f0300da, 0x7f0300db, 0x7f0300dc,
            0x7f0300dd
        };
        public static final int CardView_android_minWidth = 0;
        public static final int CardView_android_minHeight = 1;
        public static final int CardView_cardBackgroundColor = 2;
        public static final int CardView_cardCornerRadius = 3;
        public static final int CardView_cardElevation = 4;
        public static final int CardView_cardMaxElevation = 5;
        public static final int CardView_cardPreventCornerOverlap = 6;
        public static final int CardView_cardUseCompatPadding = 7;
        public static final int CardView_contentPadding = 8;
        public static final int CardView_contentPaddingBottom = 9;
        public static final int CardView_contentPaddingLeft = 10;
        public static final int CardView_contentPaddingRight = 11;
        public static final int CardView_contentPaddingTop = 12;
    }
}
