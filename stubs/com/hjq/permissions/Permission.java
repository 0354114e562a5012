// Stand-in for XXPermissions (com.hjq.permissions, served by no registry these machines reach): permission names.
package com.hjq.permissions;

import android.Manifest;

public final class Permission {
    /**
     * Only this one of the library's permission names is defined here.
     */
    public static final String WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
}
