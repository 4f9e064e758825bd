// Native game stand-in: answers com.brasavo.rummy.RMNativeMessageBox's native methods.
package nativegame;

import com.brasavo.rummy.RMNativeMessageBox;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RMNativeMessageBox.class)
public class ShadowRMNativeMessageBox {
    @Implementation
    protected static void onAcceptCallback() { NativeGame.record("RMNativeMessageBox.onAcceptCallback()"); }

    @Implementation
    protected static void onCancelCallback() { NativeGame.record("RMNativeMessageBox.onCancelCallback()"); }
}
