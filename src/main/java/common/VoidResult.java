package common;

/** The value returned by functions that have nothing to return. */
public final class VoidResult {
    public static final VoidResult INSTANCE = new VoidResult();

    private VoidResult() {}
}
