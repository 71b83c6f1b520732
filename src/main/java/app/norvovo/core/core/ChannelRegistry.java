/*
 * Java handle for a native object with one string field, Source, read and written through native
 * accessors. Equality, hashing and toString all use the current Source value, not refnum.
 */
package app.norvovo.core.core;

import go.Seq;

import java.util.Arrays;

public final class ChannelRegistry implements Seq.Proxy {
    static { Core.touch(); }

    public final int refnum;

    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
          }

    public ChannelRegistry(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    /**
     * Allocates a fresh native object through __New, whereas the refnum constructor wraps one that
     * already exists.
     */
    public ChannelRegistry() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    static private native int __New();

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof ChannelRegistry)) {
            return false;
        }
        ChannelRegistry that = (ChannelRegistry)o;
        String thisSource = this.getSource();
        String thatSource = that.getSource();
        if (thisSource == null) {
            if (thatSource != null)
                return false;
        } else if (!thisSource.equals(thatSource))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {getSource()});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ChannelRegistry").append("{");
        b.append("Source:").append(getSource()).append(",");
        return b.append("}").toString();
    }

    public final native String getSource();
    public final native void setSource(String v);
}
