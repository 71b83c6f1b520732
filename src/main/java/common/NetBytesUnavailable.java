package common;

/** Stands for a value that a failed call could not give. */
public final class NetBytesUnavailable {
    public final Throwable exception;

    public NetBytesUnavailable(Throwable exception) {
        this.exception = exception;
    }
}
