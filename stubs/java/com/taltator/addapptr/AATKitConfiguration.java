// Stand-in for the AATKit ad SDK (an ad service, not rebuilt here): the start-up configuration.
package com.taltator.addapptr;

import android.app.Application;

public class AATKitConfiguration {
    final Application application;
    /**
     * These settings reach only toString here; AATKit itself acts on them.
     */
    private boolean useGeoLocation = true;
    private boolean consentRequired = true;
    private boolean useDebugShake = true;
    private Integer testModeAccountId = null;
    private String alternativeBundleId = null;
    private boolean shouldReportUsingAlternativeBundleId = false;

    public AATKitConfiguration(Application application) { this.application = application; }

    public void setUseGeoLocation(boolean use) { useGeoLocation = use; }

    public void setConsentRequired(boolean required) { consentRequired = required; }

    public void setUseDebugShake(boolean use) { useDebugShake = use; }

    public void setTestModeAccountId(int accountId) { testModeAccountId = accountId; }

    public void setAlternativeBundleId(String bundleId) { alternativeBundleId = bundleId; }

    public void setShouldReportUsingAlternativeBundleId(boolean report) { shouldReportUsingAlternativeBundleId = report; }

    @Override
    public String toString() {
        return "AATKitConfiguration(testModeAccountId=" + (testModeAccountId != null ? testModeAccountId : "none")
                + ", consentRequired=" + consentRequired + ", useGeoLocation=" + useGeoLocation
                + ", useDebugShake=" + useDebugShake + ", alternativeBundleId=" + alternativeBundleId
                + ", shouldReportUsingAlternativeBundleId=" + shouldReportUsingAlternativeBundleId + ")";
    }
}
