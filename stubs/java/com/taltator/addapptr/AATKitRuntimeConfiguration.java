// Stand-in for the AATKit ad SDK (an ad service, not rebuilt here): settings changed after start-up.
package com.taltator.addapptr;

public class AATKitRuntimeConfiguration {
    ManagedConsent consent;

    public void setConsent(ManagedConsent consent) { this.consent = consent; }
}
