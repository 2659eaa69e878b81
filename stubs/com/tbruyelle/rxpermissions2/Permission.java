// Stand-in for the outside RxPermissions library (not served): a permission and whether the
// app holds it. See README.
package com.tbruyelle.rxpermissions2;

public class Permission {
    /**
     * Unlike RxPermissions, this holds no permission name or rationale flag.
     */
    public final boolean granted;

    public Permission(boolean granted) {
        this.granted = granted;
    }
}
