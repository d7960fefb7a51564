/*
 * Process-wide login flag read and written through static methods; volatile makes a write on one
 * thread visible to reads on any other.
 */
package com.callatia.remoteagent;

final class MobileAuthSession {
    private static volatile boolean authenticated;

    private MobileAuthSession() {
    }

    static boolean isAuthenticated() {
        return authenticated;
    }

    static void markAuthenticated() {
        authenticated = true;
    }

    static void clear() {
        authenticated = false;
    }
}
