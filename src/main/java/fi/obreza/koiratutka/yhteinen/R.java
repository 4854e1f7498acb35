package fi.obreza.koiratutka.yhteinen;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int metsa = 0x7f020004;
        public static int oranssi = 0x7f020007;
        public static int tumma = 0x7f020008;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_stat_tutka = 0x7f040006;
        public static int ic_tutka = 0x7f040007;
    }

    public static final class style {
        private style() {}

        public static int Theme_Koiratutka = 0x7f0b0009;
        public static int Theme_Koiratutka_Tumma = 0x7f0b000a;
    }

    public static final class xml {
        private xml() {}

        public static int ei_varmuuskopiota = 0x7f0d0000;
    }
}
