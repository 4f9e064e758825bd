// Stand-in for the native game (libRummy.so, not buildable here). The shadows beside this file
// answer the Java side's native methods; every call is recorded here, in order, for the start and
// the tests to read, and the two start-up switches are answered from here.
package nativegame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NativeGame {
    private static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /** What the native game answers to aatkitIsDisabled(). */
    public static boolean aatkitIsDisabled = false;
    /** What the native game answers to aatkitTestMode(): negative for no test account. */
    public static int aatkitTestMode = -1;

    /** The products that the game was last handed by onProductsFetchingResponse. */
    public static List<?> products = null;

    private NativeGame() { }

    static void record(String call) { calls.add(call); }

    /** The calls made into native code so far, in order. */
    public static List<String> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /** A new game process: no calls, default switches. */
    public static void reset() {
        calls.clear();
        aatkitIsDisabled = false;
        aatkitTestMode = -1;
        products = null;
    }
}
