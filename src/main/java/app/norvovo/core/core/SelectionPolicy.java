/*
 * Handle for a native policy record of ten values: three strings (Candidates, JudgeBy,
 * NoSNIChannel), four longs, one boolean and two doubles. All reads and writes go through native
 * accessors. Equals, hashCode and toString compare and print all ten by value, not by refnum.
 */
package app.norvovo.core.core;

import go.Seq;

import java.util.Arrays;

public final class SelectionPolicy implements Seq.Proxy {
    static { Core.touch(); }

    public final int refnum;

    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
          }

    /**
     * Wraps an existing native object by refnum; the no-argument constructor allocates a new one.
     */
    public SelectionPolicy(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public SelectionPolicy() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    static private native int __New();

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof SelectionPolicy)) {
            return false;
        }
        SelectionPolicy that = (SelectionPolicy)o;
        String thisCandidates = this.getCandidates();
        String thatCandidates = that.getCandidates();
        // Null-safe string check: both null is equal, and one null is a mismatch. The first
        // mismatch among the ten fields returns false without reading the rest.
        if (thisCandidates == null) {
            if (thatCandidates != null)
                return false;
        } else if (!thisCandidates.equals(thatCandidates))
            return false;
        String thisJudgeBy = this.getJudgeBy();
        String thatJudgeBy = that.getJudgeBy();
        if (thisJudgeBy == null) {
            if (thatJudgeBy != null)
                return false;
        } else if (!thisJudgeBy.equals(thatJudgeBy))
            return false;
        // The longs and StickyLastGood compare as primitives.
        if (this.getVolumeProbeBytes() != that.getVolumeProbeBytes())
            return false;
        if (this.getFreezeThresholdKB() != that.getFreezeThresholdKB())
            return false;
        if (this.getStickyLastGood() != that.getStickyLastGood())
            return false;
        if (this.getPrimaryMinDwellS() != that.getPrimaryMinDwellS())
            return false;
        // SwitchMargin and SwitchMarginPct compare with primitive != on double, so they must match
        // exactly; 0.1 and 0.1000001 make different policies.
        if (this.getSwitchMargin() != that.getSwitchMargin())
            return false;
        if (this.getSwitchMarginPct() != that.getSwitchMarginPct())
            return false;
        if (this.getProbeBudgetPerHour() != that.getProbeBudgetPerHour())
            return false;
        String thisNoSNIChannel = this.getNoSNIChannel();
        String thatNoSNIChannel = that.getNoSNIChannel();
        if (thisNoSNIChannel == null) {
            if (thatNoSNIChannel != null)
                return false;
        } else if (!thisNoSNIChannel.equals(thatNoSNIChannel))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Primitives are boxed to Long, Boolean and Double, so the hash covers the same ten values
        // as equals. A setter call changes the hash, so a policy must not be mutated while held as
        // a key in a hash-based collection.
        return Arrays.hashCode(new Object[] {getCandidates(), getJudgeBy(), getVolumeProbeBytes(), getFreezeThresholdKB(), getStickyLastGood(), getPrimaryMinDwellS(), getSwitchMargin(), getSwitchMarginPct(), getProbeBudgetPerHour(), getNoSNIChannel()});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("SelectionPolicy").append("{");
        b.append("Candidates:").append(getCandidates()).append(",");
        b.append("JudgeBy:").append(getJudgeBy()).append(",");
        b.append("VolumeProbeBytes:").append(getVolumeProbeBytes()).append(",");
        b.append("FreezeThresholdKB:").append(getFreezeThresholdKB()).append(",");
        b.append("StickyLastGood:").append(getStickyLastGood()).append(",");
        b.append("PrimaryMinDwellS:").append(getPrimaryMinDwellS()).append(",");
        b.append("SwitchMargin:").append(getSwitchMargin()).append(",");
        b.append("SwitchMarginPct:").append(getSwitchMarginPct()).append(",");
        b.append("ProbeBudgetPerHour:").append(getProbeBudgetPerHour()).append(",");
        // Trailing comma before the closing brace, as in the other handles: ...NoSNIChannel:x,}.
        b.append("NoSNIChannel:").append(getNoSNIChannel()).append(",");
        return b.append("}").toString();
    }

    public final native String getCandidates();
    public final native long getFreezeThresholdKB();
    public final native String getJudgeBy();
    public final native String getNoSNIChannel();
    public final native long getPrimaryMinDwellS();
    public final native long getProbeBudgetPerHour();
    public final native boolean getStickyLastGood();
    public final native double getSwitchMargin();
    public final native double getSwitchMarginPct();
    public final native long getVolumeProbeBytes();
    /**
     * Setters write directly to the native object. Only refnum is stored in Java, so no cached
     * copy can go stale.
     */
    public final native void setCandidates(String v);
    public final native void setFreezeThresholdKB(long v);
    public final native void setJudgeBy(String v);
    public final native void setNoSNIChannel(String v);
    public final native void setPrimaryMinDwellS(long v);
    public final native void setProbeBudgetPerHour(long v);
    public final native void setStickyLastGood(boolean v);
    public final native void setSwitchMargin(double v);
    public final native void setSwitchMarginPct(double v);
    public final native void setVolumeProbeBytes(long v);
}
