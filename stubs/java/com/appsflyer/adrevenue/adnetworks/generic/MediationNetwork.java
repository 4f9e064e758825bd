// Stand-in for the AppsFlyer ad-revenue SDK's mediation network names (only the one used here).
package com.appsflyer.adrevenue.adnetworks.generic;

public enum MediationNetwork {
    customMediation
}
