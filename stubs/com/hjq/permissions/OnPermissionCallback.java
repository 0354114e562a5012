// Stand-in for XXPermissions (com.hjq.permissions, served by no registry these machines reach): a request's answer.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    void onGranted(List<String> permissions, boolean all);

    void onDenied(List<String> permissions, boolean never);
}
