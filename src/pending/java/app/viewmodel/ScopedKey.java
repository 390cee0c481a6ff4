package app.viewmodel;

public final class ScopedKey extends BaseKey {

    public ScopedKey(KeySource source) {
        super(source);
    }

    @Override
    public boolean equals(Object other) {
        return this == other
                || (other != null && other instanceof ScopedKey && super.equals(other));
    }

    @Override
    public int hashCode() {
        // Scales by 961 (31 * 31). Equal keys still hash alike, because equals also requires
        // super.equals.
        return super.hashCode() * 31 * 31;
    }
}
