/*
 * Handle for a native object with one string field, RaceClass. Equals, hashCode and toString read
 * it through the native getter, so two handles with different refnums but the same RaceClass
 * compare equal.
 */
package app.norvovo.core.core;

import go.Seq;

import java.util.Arrays;

public final class RacePlanGroup implements Seq.Proxy {
    static { Core.touch(); }

    public final int refnum;

    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
          }

    public RacePlanGroup(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public RacePlanGroup() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    static private native int __New();

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof RacePlanGroup)) {
            return false;
        }
        RacePlanGroup that = (RacePlanGroup)o;
        String thisRaceClass = this.getRaceClass();
        String thatRaceClass = that.getRaceClass();
        // Null-safe comparison: two null RaceClass values are equal, while null against non-null
        // is not.
        if (thisRaceClass == null) {
            if (thatRaceClass != null)
                return false;
        } else if (!thisRaceClass.equals(thatRaceClass))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {getRaceClass()});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("RacePlanGroup").append("{");
        b.append("RaceClass:").append(getRaceClass()).append(",");
        // Leaves a trailing comma, so RaceClass "x" prints as RacePlanGroup{RaceClass:x,}.
        return b.append("}").toString();
    }

    public final native String getRaceClass();
    public final native void setRaceClass(String v);
}
