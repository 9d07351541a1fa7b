// Stand-in for the Sinch SDK's MissingPermissionException (the Sinch calling SDK is not served):
// thrown when a call is placed without a permission that calling needs.
package com.sinch.android.rtc;

public class MissingPermissionException extends RuntimeException {

    private final String requiredPermission;

    public MissingPermissionException(String requiredPermission) {
        super("Missing permission: " + requiredPermission);
        this.requiredPermission = requiredPermission;
    }

    public String getRequiredPermission() {
        return requiredPermission;
    }
}
