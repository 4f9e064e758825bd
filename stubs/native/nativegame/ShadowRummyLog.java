// Native game stand-in: answers com.brasavo.rummy.Log's native method (the cocos console).
package nativegame;

import com.brasavo.rummy.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Log.class)
public class ShadowRummyLog {
    @Implementation
    protected static void logToCocosConsole(String text) { NativeGame.record("Log.logToCocosConsole(" + text + ")"); }
}
