/*
 * Callbacks that AdFullscreenListener forwards when a fullscreen ad pauses or resumes the app.
 */
package com.brasavo.rummy.ads;

public interface AdFullscreenListenerDelegate {
    void fullscreenPauseForAd();
    void fullscreenResumeAfterAd();
}
