package com.zalrazo.pixlui;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int _BorderColor = 2130968582;
        public static final int _BorderWidth = 2130968583;
        public static final int typeface = 2130969790;

        private attr() {
        }
    }

    public static final class id {
        public static final int _FontsExtraData = 2131296334;

        private id() {
        }
    }

    public static final class styleable {
        public static final int Fonts_typeface = 3;
        public static final int[] Fonts = {16842903, R.attr._BorderColor, R.attr._BorderWidth, R.attr.typeface};
        public static final int Fonts__BorderColor = 1;
        public static final int Fonts__BorderWidth = 2;
        public static final int Fonts_android_textStyle = 0;

        private styleable() {
        }
    }
}
