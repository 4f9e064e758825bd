// Stand-in for the cocos2d-x engine's activity (the engine is not on the registries here): an
// Activity whose content is a GL surface view; the engine's rendering is not rebuilt.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    private static Context sContext = null;
    private Cocos2dxGLSurfaceView mGLSurfaceView;

    public static Context getContext() { return sContext; }

    public Cocos2dxGLSurfaceView getGLSurfaceView() { return mGLSurfaceView; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        mGLSurfaceView = new Cocos2dxGLSurfaceView(this);
        setContentView(mGLSurfaceView);
    }

    /** The engine's game view; multi-touch is on until the game turns it off. */
    public static class Cocos2dxGLSurfaceView extends GLSurfaceView {
        private boolean multipleTouchEnabled = true;

        public Cocos2dxGLSurfaceView(Context context) { super(context); }

        /**
         * Only stored; the engine's view uses it to drop extra touches.
         */
        public void setMultipleTouchEnabled(boolean enabled) { multipleTouchEnabled = enabled; }

}
}
