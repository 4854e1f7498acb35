package fi.obreza.koiratutka.yhteinen

/**
 * Akun vähäisyyden raja hystereesillä: tila kytkeytyy päälle ja pois eri
 * tasoilla.
 */
object LowBattery {
    /** Tällä tasolla tai sen alla akku katsotaan vähäiseksi. */
    const val LOW_AT = 20

    /** Vähäisen akun tila päättyy vasta, kun taso on tämä tai yli. */
    const val CLEAR_AT = 25

    /**
     * Seuraava tila edellisen tilan, akun tason ja latauksen perusteella.
     *
     * Latautuessa tila on aina pois. Jos tasoa ei tiedetä, tila pysyy ennallaan.
     */
    fun next(wasLow: Boolean, level: Int?, charging: Boolean): Boolean = when {
        // Charging is checked first, so 5% while charging still gives false. Example: at 22%, a
        // low state stays low and a normal state stays normal.
        charging -> false
        level == null -> wasLow
        // Hystereesi: tila ei värähtele rajan ympärillä pienistä muutoksista.
        wasLow -> level < CLEAR_AT
        else -> level <= LOW_AT
    }
}
