package app.errors;

/**
 * Extends Throwable rather than Exception, so catch (Exception) handlers do not intercept it.
 * Callers must catch it by type or as Throwable.
 */
public final class LightweightException extends Throwable {

    public final int kind;

    public LightweightException(String message, int kind) {
        // Kind 1 asks the constructor not to record a stack trace, since kind is not set yet there.
        super(message, null, true, kind != 1);
        this.kind = kind;
    }

    /**
     * Kind 1 skips stack trace capture; every other kind records it as usual.
     */
    @Override
    public Throwable fillInStackTrace() {
        if (kind == 1) {
            synchronized (this) {
            }
            return this;
        }
        return super.fillInStackTrace();
    }

}
