/*
 * Intercepts System.exit by installing a SecurityManager whose checkExit throws, and returns the
 * status from the call that was trapped. All other permission checks pass, and the manager is
 * removed afterwards.
 */
package com.drarivik.zhuhai.k8.shell;

import java.security.Permission;

/** Runs code that ends in System.exit (which would end the test JVM) and returns the exit status, or -1. */
final class ExitTrap {
    private ExitTrap() {
    }

    @SuppressWarnings("removal")
    static int run(Runnable r) {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new Exited(status);
            }
        });
        try {
            r.run();
            return -1;
        } catch (Exited e) {
            return e.status;
        } finally {
            // Clearing the manager in finally stops it from intercepting exits in later tests,
            // even when r throws something else.
            System.setSecurityManager(null);
        }
    }

    private static final class Exited extends SecurityException {
        final int status;

        Exited(int status) {
            super("exit " + status);
            this.status = status;
        }
    }
}
