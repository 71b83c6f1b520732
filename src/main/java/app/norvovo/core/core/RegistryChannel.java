/*
 * Handle for a native record of ten accessor-backed values (ID, Label, Protocol, TransportClass,
 * Region, Port, RaceClass, Weight, State, Enabled) plus two native predicates. Every get and set
 * crosses to native code, so equals, hashCode and toString read live values on each call rather
 * than cached fields. Equality is by value across all ten, never by refnum, which keeps equals and
 * hashCode consistent.
 */
package app.norvovo.core.core;

import go.Seq;

import java.util.Arrays;

public final class RegistryChannel implements Seq.Proxy {
    static { Core.touch(); }

    public final int refnum;

    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
          }

    /**
     * Wraps an existing native object identified by refnum; the no-argument constructor instead
     * allocates a new one through __New.
     */
    public RegistryChannel(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public RegistryChannel() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    static private native int __New();

    /**
     * isCallCapable and isUDPDegradedRU are answered natively and take no part in equals, hashCode
     * or toString.
     */
    public native boolean isCallCapable();

    public native boolean isUDPDegradedRU();

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof RegistryChannel)) {
            return false;
        }
        RegistryChannel that = (RegistryChannel)o;
        String thisID = this.getID();
        String thatID = that.getID();
        // Strings are compared null-safely: both null counts as equal, and one null counts as a
        // mismatch.
        if (thisID == null) {
            if (thatID != null)
                return false;
        } else if (!thisID.equals(thatID))
            return false;
        String thisLabel = this.getLabel();
        String thatLabel = that.getLabel();
        if (thisLabel == null) {
            if (thatLabel != null)
                return false;
        } else if (!thisLabel.equals(thatLabel))
            return false;
        String thisProtocol = this.getProtocol();
        String thatProtocol = that.getProtocol();
        if (thisProtocol == null) {
            if (thatProtocol != null)
                return false;
        } else if (!thisProtocol.equals(thatProtocol))
            return false;
        String thisTransportClass = this.getTransportClass();
        String thatTransportClass = that.getTransportClass();
        if (thisTransportClass == null) {
            if (thatTransportClass != null)
                return false;
        } else if (!thisTransportClass.equals(thatTransportClass))
            return false;
        String thisRegion = this.getRegion();
        String thatRegion = that.getRegion();
        if (thisRegion == null) {
            if (thatRegion != null)
                return false;
        } else if (!thisRegion.equals(thatRegion))
            return false;
        // Port, Weight and Enabled use primitive comparison. The first mismatch returns false, so
        // later getters are not called.
        if (this.getPort() != that.getPort())
            return false;
        String thisRaceClass = this.getRaceClass();
        String thatRaceClass = that.getRaceClass();
        if (thisRaceClass == null) {
            if (thatRaceClass != null)
                return false;
        } else if (!thisRaceClass.equals(thatRaceClass))
            return false;
        if (this.getWeight() != that.getWeight())
            return false;
        String thisState = this.getState();
        String thatState = that.getState();
        if (thisState == null) {
            if (thatState != null)
                return false;
        } else if (!thisState.equals(thatState))
            return false;
        if (this.getEnabled() != that.getEnabled())
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Port, Weight and Enabled are boxed to Long and Boolean here, so the hash uses exactly
        // the values equals compares. Any setter call changes the hash, so a handle must not be
        // mutated while it sits in a hash-based collection.
        return Arrays.hashCode(new Object[] {getID(), getLabel(), getProtocol(), getTransportClass(), getRegion(), getPort(), getRaceClass(), getWeight(), getState(), getEnabled()});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("RegistryChannel").append("{");
        b.append("ID:").append(getID()).append(",");
        b.append("Label:").append(getLabel()).append(",");
        b.append("Protocol:").append(getProtocol()).append(",");
        b.append("TransportClass:").append(getTransportClass()).append(",");
        b.append("Region:").append(getRegion()).append(",");
        b.append("Port:").append(getPort()).append(",");
        b.append("RaceClass:").append(getRaceClass()).append(",");
        b.append("Weight:").append(getWeight()).append(",");
        b.append("State:").append(getState()).append(",");
        // Every field, including the last, ends in a comma, giving for example
        // RegistryChannel{ID:a,...,Enabled:true,}.
        b.append("Enabled:").append(getEnabled()).append(",");
        return b.append("}").toString();
    }

    public final native boolean getEnabled();
    public final native String getID();
    public final native String getLabel();
    public final native long getPort();
    public final native String getProtocol();
    public final native String getRaceClass();
    public final native String getRegion();
    public final native String getState();
    public final native String getTransportClass();
    public final native long getWeight();
    /**
     * Setters write straight to the native object. Java stores only refnum, so the next getter
     * call returns the native value with no stale copy.
     */
    public final native void setEnabled(boolean v);
    public final native void setID(String v);
    public final native void setLabel(String v);
    public final native void setPort(long v);
    public final native void setProtocol(String v);
    public final native void setRaceClass(String v);
    public final native void setRegion(String v);
    public final native void setState(String v);
    public final native void setTransportClass(String v);
    public final native void setWeight(long v);
}
