/*
 * Handle for a native service object, either created from a config string or wrapped from an
 * existing refnum. It offers start, stop and two further calls that go straight to native code.
 */
package app.norvovo.core.core;

import go.Seq;

import java.util.Arrays;

public final class Service implements Seq.Proxy {
    static { Core.touch(); }

    public final int refnum;

    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
          }

    public Service(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public Service(String config) { this.refnum = __NewService(config); Seq.trackGoRef(refnum, this); }

    static private native int __NewService(String config);

    public native void logAwgAppliedState();

    public native long rebindWireGuardEndpoints();

    public native void start();

    public native void stop();

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Service)) {
            return false;
        }
        Service that = (Service)o;
        // Any two Service instances are equal, whatever their refnum.
        return true;
    }

    @Override
    public int hashCode() {
        // Hashing an empty array always yields 1, which matches the always-true equals.
        return Arrays.hashCode(new Object[] {});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Service").append("{");
        return b.append("}").toString();
    }
}
