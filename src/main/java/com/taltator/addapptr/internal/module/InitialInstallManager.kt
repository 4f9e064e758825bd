/*
 * Records the first-run time in shared preferences and reports the seconds since then. init must
 * run before getTimeFromInstall, or the timestamp is still 0.
 */
package com.taltator.addapptr.internal.module

internal object InitialInstallManager {
    private const val INITIAL_INSTALL_KEY = "aatkit_initial_install"
    private var installTimestamp = 0L

    fun init() {
        installTimestamp = SharedPreferencesHelper.read(INITIAL_INSTALL_KEY, 0L)
        if (installTimestamp == 0L) {
            installTimestamp = System.currentTimeMillis()
            SharedPreferencesHelper.write(INITIAL_INSTALL_KEY, installTimestamp)
        }
    }

    fun getTimeFromInstall(): Long {
        // Integer division truncates, so 1,999 ms gives 1.
        return (System.currentTimeMillis() - installTimestamp) / 1000
    }
}
