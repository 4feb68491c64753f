package org.renrotro.doot.widget;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_checkbox_empty = 0x7f060025;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0c0001;

        private string() {
        }
    }

    public static final class xml {
        public static int widget_info = 0x7f0f0000;

        private xml() {
        }
    }
}
