package eu.ixrifen.eu.ewkadesktop.helpers;

/**
 * Warianty procedury marży wraz z opisem do JPK.
 */
public enum ProceduraMarzy {

    /** Biuro podróży – <b>bez</b> opisu JPK. */
    BIURO_PODROZY("2", null),

    /** Procedura marży – towary używane. */
    TOWARY_UZYWANE("3_1", "procedura marży - towary używane"),

    /** Procedura marży – dzieła sztuki. */
    DZIELA_SZTUKI("3_2", "procedura marży - dzieła sztuki"),

    /** Procedura marży – przedmioty kolekcjonerskie i antyki. */
    KOLEKCJONERSKIE("3_3", "procedura marży - przedmioty kolekcjonerskie i antyki");

    private final String wariant;

    private final String opisJpk;

    /**
     * A null opisJpk marks the variant without a JPK description; art120() depends on that.
     */
    ProceduraMarzy(String wariant, String opisJpk) {
        this.wariant = wariant;
        this.opisJpk = opisJpk;
    }

    public String wariant() {
        return wariant;
    }

    /** Opis do JPK albo {@code null} dla biura podróży. */
    public String opisJpk() {
        return opisJpk;
    }

    /** {@code true}, gdy wariant ma opis JPK (procedura z art. 120). */
    public boolean art120() {
        return opisJpk != null;
    }

    /**
     * Zwraca procedurę dla podanego wariantu; przy braku lub nieznanym
     * wariancie – {@link #BIURO_PODROZY}.
     */
    public static ProceduraMarzy zWariantu(String wariant) {
        // Input is trimmed, so " 3_1 " matches; null, empty or unknown input falls back to
        // BIURO_PODROZY instead of failing.
        if (wariant != null) {
            String klucz = wariant.trim();
            for (ProceduraMarzy p : values()) {
                if (p.wariant.equals(klucz)) {
                    return p;
                }
            }
        }
        return BIURO_PODROZY;
    }
}
