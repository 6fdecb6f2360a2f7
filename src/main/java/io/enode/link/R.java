package io.enode.link;

/** @noinspection ALL*/
public final class R {
    private R() {
    }

    public static final class anim {
        // Type 0x02, not 0x01: Debian's aapt v1 aborts unless attr holds type 0x01 ("First type
        // is not attr!"), so res/values/public.xml pins both anims under 0x7f02 with these entries.
        public static int slide_in_right = 2130837552;
        public static int slide_out_left = 2130837553;

        private anim() {
        }
    }

    public static final class drawable {
        public static int ic_bluetooth = 2131230989;
        public static int linkkit_baseline_close_24 = 2131231009;
        public static int linkkit_baseline_lock_24 = 2131231010;

        private drawable() {
        }
    }

    public static final class id {
        public static int device_name = 2131296417;
        public static int divider_bottom = 2131296426;
        public static int externalContentLayout = 2131296452;
        public static int externalWebView = 2131296453;
        public static int item_layout = 2131296509;
        public static int linkkitClose = 2131296522;
        public static int linkkitLock = 2131296523;
        public static int linkkitProgressBar = 2131296524;
        public static int linkkitToolbar = 2131296525;
        public static int linkkitToolbarTitle = 2131296526;
        public static int linkkitWebView = 2131296527;
        public static int rootLayout = 2131296662;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_linkkit = 2131492892;
        public static int bt_device_item = 2131492897;
        public static int view_linkkit_spinner = 2131492983;

        private layout() {
        }
    }

    public static final class raw {
        public static int lets_encrypt_r3 = 2131820545;
        public static int polyfill = 2131820546;

        private raw() {
        }
    }

    public static final class string {
        public static int linkkitBluetoothDialogTitle = 2131886183;

        private string() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2132082690;

        private xml() {
        }
    }
}
