/*
 * Four log levels the billing classes write through; it can be replaced via SetLogger.
 */
package com.brasavo.rummy.billing;

public interface BillingLogger {
    void info(String message);
    void warning(String message);
    void debug(String message);
    void error(String message);
}
