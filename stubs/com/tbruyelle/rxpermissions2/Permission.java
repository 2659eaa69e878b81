// Stand-in for the outside RxPermissions library (not served; field names as the app reads
// them): a permission and whether the app holds it. See README.
package com.tbruyelle.rxpermissions2;

public class Permission {
    /** Granted. */
    public final boolean b;

    public Permission(boolean b) {
        this.b = b;
    }
}
