// Stand-in for the gomobile runtime (go.Seq) that binds the Go core: it keeps the Java handles that
// stand for Go objects, counted by refnum. Only the members the bindings call.
package go;

import java.util.HashMap;
import java.util.Map;

public final class Seq {
    private static final Map<Integer, Integer> goRefs = new HashMap<>();

    private Seq() {}

    public static void touch() {}

    public static synchronized void trackGoRef(int refnum, Proxy proxy) {
        goRefs.merge(refnum, 1, Integer::sum);
    }

    public static synchronized void incGoRef(int refnum, Proxy proxy) {
        goRefs.merge(refnum, 1, Integer::sum);
    }

    public interface Proxy {
        int incRefnum();
    }
}
