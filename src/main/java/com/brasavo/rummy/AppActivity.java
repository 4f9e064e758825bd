/*
 * Hosts the cocos2d-x game as the main activity and relays its lifecycle to the application object
 * and to native code. onCreate sets up a LifecycleRegistry, registers with RummyApplication and
 * adds a layout listener. Each later lifecycle callback logs, moves the registry's state and
 * forwards the event to the RummyApplication instance. Back presses and layout passes go straight
 * to NativeInterface, and activity results go to the application before the default handling.
 */
package com.brasavo.rummy;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity implements LifecycleOwner {

    /**
     * Backs getLifecycle; it is assigned only in onCreate after the context check, so it stays
     * null if that early return is taken.
     */
    private LifecycleRegistry lifecycleRegistry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Skip the remaining setup when cocos did not provide a context
        if (getContext() == null)
            return;

        // Turns off multi-touch on the GL surface, so the game receives one pointer at a time.
        getGLSurfaceView().setMultipleTouchEnabled(false);

        android.util.Log.d("AppActivity", "onCreate");
        lifecycleRegistry = new LifecycleRegistry(this);
        lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);

        ((RummyApplication)getApplication()).onAppActivityCreate(this);
        setupLayoutObserver();
    }

    private void setupLayoutObserver() {
        // Listens on the root content view, so every global layout pass in the window, such as a
        // size change, is forwarded to native code.
        findViewById(android.R.id.content)
                .getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        NativeInterface.notifyLayoutDidUpdateListenerCallback();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        android.util.Log.d("AppActivity", "onDestroy");
        // Moves the lifecycle to DESTROYED before the application is told and before the
        // superclass tears the activity down.
        lifecycleRegistry.setCurrentState(Lifecycle.State.DESTROYED);
        RummyApplication.getInstance().onAppActivityDestroy(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        android.util.Log.d("AppActivity", "onBackPressed");
        // super is not called, so the default back behaviour of finishing the activity does not
        // run; native code decides what back does.
        NativeInterface.onClickBackButton();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onStart() {
        super.onStart();
        android.util.Log.d("AppActivity", "onStart");
        // The registry follows the activity: STARTED here, and back to CREATED in onStop.
        lifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
        RummyApplication.getInstance().onAppActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        android.util.Log.d("AppActivity", "onStop");
        lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
        RummyApplication.getInstance().onAppActivityStop(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int response, Intent data) {
        android.util.Log.d("AppActivity", "onActivityResult " + requestCode + " response " + response);
        // The application returns whether it handled the result; only results it did not handle
        // reach the superclass.
        if (!RummyApplication.getInstance().onAppActivityResult(this, requestCode, response, data)) {
            super.onActivityResult(requestCode, response, data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        android.util.Log.d("AppActivity", "onSaveInstanceState");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        android.util.Log.d("AppActivity", "onRestoreInstanceState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        android.util.Log.d("AppActivity", "onResume");

        // Requests sticky immersive mode with the navigation bar hidden, applied on every resume
        // so it is in force whenever the activity returns to the foreground.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        RummyApplication.getInstance().onAppActivityResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        android.util.Log.d("AppActivity", "onPause");
        RummyApplication.getInstance().onAppActivityPause(this);
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }
}
