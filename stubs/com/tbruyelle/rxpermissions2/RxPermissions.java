// Stand-in for the outside RxPermissions library (not served): answers at once from the app's
// own permission state. See README.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

public class RxPermissions {

    /**
     * Receives the answer; it may throw.
     */
    public interface Consumer<T> {
        void accept(T t) throws Exception;
    }

    /**
     * The answer for one permission.
     */
    public class Request {
        private final String permission;

        Request(String permission) {
            this.permission = permission;
        }

        /**
         * Hands the consumer whether the app holds the permission now; what it throws is rethrown
         * as a RuntimeException.
         */
        public void subscribe(Consumer<Permission> consumer) {
            // Never shows the system dialog, unlike RxPermissions, which asks the user for a
            // permission not yet held.
            boolean granted = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
            try {
                consumer.accept(new Permission(granted));
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    public Request requestEach(String permission) {
        return new Request(permission);
    }
}
