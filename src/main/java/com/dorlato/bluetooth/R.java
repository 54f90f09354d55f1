package com.dorlato.bluetooth;

public final class R {
    private R() {
    }

    public static final class xml {
        public static int backup_rules = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0002;

        private xml() {
        }
    }
}
