package io.github.privevex.tokyobus;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 0x7f010000;
        public static int qilin_game = 0x7f010001;

        private string() {
        }
    }
}
