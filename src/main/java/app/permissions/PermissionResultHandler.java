/*
 * Sorts the results of one permission request into granted, denied and permanently denied lists,
 * then fires the configured callbacks. recordRationale is called for each permission before the
 * request is launched. handleResult is then called once, either from PermissionHelper's result
 * dispatch or directly when everything was already granted. Requested permissions that are absent
 * from the result arrays are re-checked against the current grant state.
 */
package app.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import androidx.core.util.Consumer;

public final class PermissionResultHandler {
    private final Runnable allGrantedAction;
    private final Runnable deniedAction;
    private final Consumer deniedCallback;
    private final Runnable finallyAction;
    private final Consumer grantedCallback;
    private final Consumer permanentlyDeniedCallback;
    private final Runnable permanentlyDeniedAction;
    private final String[] requestedPermissions;
    /**
     * Holds the rationale state from before the request, keyed by permission name; only
     * recordRationale fills it.
     */
    private final Map rationaleByPermission;

    public PermissionResultHandler(String[] requestedPermissions, Runnable allGrantedAction, Runnable deniedAction, Runnable permanentlyDeniedAction, Runnable finallyAction, Consumer grantedCallback, Consumer deniedCallback, Consumer permanentlyDeniedCallback) {
        this.requestedPermissions = requestedPermissions;
        this.allGrantedAction = allGrantedAction;
        this.deniedAction = deniedAction;
        this.permanentlyDeniedAction = permanentlyDeniedAction;
        this.finallyAction = finallyAction;
        this.grantedCallback = grantedCallback;
        this.deniedCallback = deniedCallback;
        this.permanentlyDeniedCallback = permanentlyDeniedCallback;
        this.rationaleByPermission = new HashMap();
    }

    public final void recordRationale(String permission, boolean shouldShow) {
        Intrinsics.checkNotNullParameter(permission, "permission");
        this.rationaleByPermission.put(permission, shouldShow);
    }

    public final void handleResult(String[] permissions, int[] grantResults, boolean[] shouldShowRationaleDialog, Context context) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        Intrinsics.checkNotNullParameter(shouldShowRationaleDialog, "shouldShowRationaleDialog");
        Intrinsics.checkNotNullParameter(context, "context");
        List granted = new ArrayList(permissions.length);
        List denied = new ArrayList(permissions.length);
        List permanentlyDenied = new ArrayList(permissions.length);
        int permanentlyDeniedCount = 0;
        int length = permissions.length;
        for (int i1 = 0; i1 < length; i1++) {
            if (grantResults[i1] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i1]);
            } else {
                // Every denied permission needs an entry from recordRationale. Results delivered
                // without one reach Intrinsics.checkNotNull with null.
                Object value = this.rationaleByPermission.get(permissions[i1]);
                Intrinsics.checkNotNull(value);
                boolean previouslyShown = ((Boolean) value).booleanValue();
                // no rationale before nor after the request counts as permanently denied
                if ((this.permanentlyDeniedCallback != null || this.permanentlyDeniedAction != null) && !previouslyShown && !shouldShowRationaleDialog[i1]) {
                    permanentlyDeniedCount++;
                    permanentlyDenied.add(permissions[i1]);
                    denied.add(permissions[i1]);
                } else {
                    denied.add(permissions[i1]);
                }
            }
        }
        String[] requested = this.requestedPermissions;
        Intrinsics.checkNotNull(requested);
        // The lengths differ when some permissions were already granted and were filtered out
        // before the platform call. For example, a request for CAMERA and RECORD_AUDIO with CAMERA
        // already granted returns one entry, so CAMERA is found missing here.
        if (requested.length != permissions.length) {
            // requested permissions missing from the result are checked directly
            List missing = new ArrayList();
            int length2 = this.requestedPermissions.length;
            int i2 = 0;
            // Looks up each requested permission in the result by linear search, so the cost is
            // the requested length times the result length.
            while (i2 < length2) {
                int length3 = permissions.length;
                int i3 = 0;
                while (true) {
                    if (i3 < length3) {
                        if (Intrinsics.areEqual(this.requestedPermissions[i2], permissions[i3])) {
                            break;
                        } else {
                            i3++;
                        }
                    } else {
                        missing.add(this.requestedPermissions[i2]);
                        break;
                    }
                }
                i2++;
            }
            int permissionsSize = missing.size();
            for (int i4 = 0; i4 < permissionsSize; i4++) {
                Context applicationContext = context.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                // Missing entries never join permanentlyDenied, so a denied missing entry counts
                // toward deniedCount.
                if (PermissionHelper.companion.hasAllPermissions(applicationContext, (String) missing.get(i4))) {
                    granted.add(missing.get(i4));
                } else {
                    denied.add(missing.get(i4));
                }
            }
        }
        // allGrantedAction takes precedence: when it is set and nothing was denied,
        // grantedCallback is skipped. If anything was denied, grantedCallback receives the partial
        // granted list instead.
        if (this.allGrantedAction != null && granted.size() > 0 && denied.size() == 0 && permanentlyDenied.size() == 0) {
            this.allGrantedAction.run();
        } else if (this.grantedCallback != null && granted.size() > 0) {
            this.grantedCallback.accept(granted);
        }
        if (denied.size() > 0) {
            // For example, if denied holds 3 entries and 2 are permanent, deniedCount is 1 and
            // deniedAction runs; if all 3 were permanent it would not run. deniedCallback receives
            // both lists in either case.
            int deniedCount = denied.size() - permanentlyDeniedCount;
            if (deniedCount > 0 && this.deniedAction != null) {
                this.deniedAction.run();
            }
            if (this.deniedCallback != null) {
                this.deniedCallback.accept(new Pair(denied, permanentlyDenied));
            }
        }
        if (permanentlyDenied.size() > 0) {
            if (this.permanentlyDeniedAction != null) {
                this.permanentlyDeniedAction.run();
            }
            if (this.permanentlyDeniedCallback != null) {
                this.permanentlyDeniedCallback.accept(permanentlyDenied);
            }
        }
        // Runs last on every call, after whichever other callbacks fired.
        if (this.finallyAction != null) {
            this.finallyAction.run();
        }
    }
}
