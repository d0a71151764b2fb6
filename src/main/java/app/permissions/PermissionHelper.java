/*
 * Checks and requests runtime permissions for an Activity and routes the results back to
 * callbacks. A caller gets a PermissionRequestBuilder from a Companion helper, sets permissions
 * and callbacks, and calls request. If everything is already granted, the handler receives a built
 * all-granted result at once. Otherwise a PermissionResultHandler is stored in the shared
 * pendingRequests map under a random request code, and the platform dialog is launched. The
 * activity must forward its result to Companion.onRequestPermissionsResult, which takes the
 * handler out by request code and passes it the results together with rationale flags.
 */
package app.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import androidx.core.util.Consumer;

import kotlin.collections.ArraysKt;

public abstract class PermissionHelper {
    /**
     * The single Companion instance, through which every helper method is reached.
     */
    public static final Companion companion = new Companion(null);
    /**
     * Shared by all requests and keyed by request code. It holds at most two handlers, so a third
     * outstanding request evicts the oldest one, and dispatchResult then ignores that request's
     * result. Code that reads or writes it synchronizes on the map itself.
     */
    private static final Map pendingRequests = new LruMap(2);

    public static final Map getPendingRequests() {
        return pendingRequests;
    }

    /**
     * Adapts an Activity to PermissionObject. Each call delegates to the Companion or
     * ActivityCompat, passing a copy of the permission array.
     */
    private static final class ActivityPermissionObject extends PermissionObject {
        private final Activity activity;

        public ActivityPermissionObject(Activity activity) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            this.activity = activity;
        }

        @Override
        public boolean hasPermissions(String... permissions) {
            Intrinsics.checkNotNullParameter(permissions, "permissions");
            return companion.hasAllPermissions(this.activity, Arrays.copyOf(permissions, permissions.length));
        }

        @Override
        public void startRequest(int requestCode, String... permissions) {
            Intrinsics.checkNotNullParameter(permissions, "permissions");
            companion.requestPermissions(this.activity, requestCode, Arrays.copyOf(permissions, permissions.length));
        }

        @Override
        public boolean shouldShowRationale(String permission) {
            Intrinsics.checkNotNull(permission);
            return ActivityCompat.shouldShowRequestPermissionRationale(this.activity, permission);
        }
    }

    /**
     * Holds the static-style entry points. It is also used from inside the builder and the
     * adapter.
     */
    public static final class Companion {
        private Companion() {
        }

        public final boolean hasCameraPermission(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            return hasAllPermissions(context, "android.permission.CAMERA");
        }

        public final boolean hasStoragePermission(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            // From API 33 (TIRAMISU), storage is checked as the two media read permissions.
            // Earlier versions check READ_EXTERNAL_STORAGE alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return hasAllPermissions(context, "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO");
            }
            return hasAllPermissions(context, new String[]{"android.permission.READ_EXTERNAL_STORAGE"});
        }

        /**
         * Returns false at the first permission that is not granted, and true only if every one is
         * granted. An empty array yields true.
         */
        public final boolean hasAllPermissions(Context context, String... permissions) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(permissions, "permissions");
            for (String perm : permissions) {
                Intrinsics.checkNotNull(perm);
                if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        }

        public final void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            Intrinsics.checkNotNullParameter(permissions, "permissions");
            Intrinsics.checkNotNullParameter(grantResults, "grantResults");
            // Passes the application context because the handler may need to re-check permissions
            // that are absent from the result arrays.
            dispatchResult(new ActivityPermissionObject(activity), requestCode, permissions, grantResults, activity.getApplicationContext());
        }

        public final PermissionRequestBuilder requestStorage(Activity activity) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return createRequest(activity).withPermissions("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO");
            }
            // Before API 33, the request includes WRITE_EXTERNAL_STORAGE as well as the read
            // permission.
            return createRequest(activity).withPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        }

        public final PermissionRequestBuilder requestStorageAndCamera(Activity activity) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return createRequest(activity).withPermissions("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO", "android.permission.CAMERA");
            }
            return createRequest(activity).withPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA");
        }

        public final PermissionRequestBuilder requestAudioAndCamera(Activity activity) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            return createRequest(activity).withPermissions("android.permission.RECORD_AUDIO", "android.permission.CAMERA");
        }

        /**
         * Each builder wraps a new ActivityPermissionObject for the given activity.
         */
        private final PermissionRequestBuilder createRequest(Activity activity) {
            return new PermissionRequestBuilder(new ActivityPermissionObject(activity));
        }

        private final void requestPermissions(Activity activity, int requestCode, String... permissions) {
            // Already granted permissions are left out of the platform request, so the result
            // arrays can be shorter than the builder's requested list; handleResult accounts for
            // this.
            ActivityCompat.requestPermissions(activity, filterUngranted(activity, Arrays.copyOf(permissions, permissions.length)), requestCode);
        }

        /**
         * The handler is removed under the map lock, so a request code is dispatched at most once.
         * An unknown or evicted code returns without running any callback, and so does an empty
         * permissions array.
         */
        private final void dispatchResult(PermissionObject obj, int requestCode, String[] permissions, int[] grantResults, Context context) {
            PermissionResultHandler handler;
            synchronized (PermissionHelper.getPendingRequests()) {
                handler = (PermissionResultHandler) PermissionHelper.getPendingRequests().remove(Integer.valueOf(requestCode));
            }
            if (handler == null) {
                return;
            }
            if (permissions.length == 0) {
                return;
            }
            // Rationale flags are queried only for denied entries, and granted entries stay false.
            // handleResult compares these flags with those recorded before the request to detect a
            // permanent denial.
            boolean[] shouldShowRationaleDialog = new boolean[permissions.length];
            int length = permissions.length;
            for (int i1 = 0; i1 < length; i1++) {
                if (grantResults[i1] != PackageManager.PERMISSION_GRANTED) {
                    shouldShowRationaleDialog[i1] = obj.shouldShowRationale(permissions[i1]);
                }
            }
            handler.handleResult(permissions, grantResults, shouldShowRationaleDialog, context);
        }

        /**
         * Keeps the input order. Returns an empty array when everything is already granted.
         */
        private final String[] filterUngranted(Context context, String... permissions) {
            ArrayList ungranted = new ArrayList();
            for (String perm : permissions) {
                if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                    ungranted.add(perm);
                }
            }
            return (String[]) ungranted.toArray(new String[0]);
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Collects permissions and callbacks for one request. withPermissions must be called before
     * request, or the requestedPermissions checks throw. No setter in this class assigns the
     * denied, permanently denied or finally callbacks, so they reach the handler as null.
     */
    public static final class PermissionRequestBuilder {
        private String[] requestedPermissions;
        private final PermissionObject permissionObject;
        private Runnable allGrantedAction;
        private Runnable deniedAction;
        private Runnable permanentlyDeniedAction;
        private Runnable finallyAction;
        private Consumer grantedCallback;
        private Consumer deniedCallback;
        private Consumer permanentlyDeniedCallback;
        private boolean rationaleEnabled;
        private boolean rationaleRequired = true;

        public PermissionRequestBuilder(PermissionObject permissionObject) {
            Intrinsics.checkNotNullParameter(permissionObject, "permissionObject");
            this.permissionObject = permissionObject;
        }

        public final PermissionRequestBuilder withPermissions(String... requestedPermissions) {
            Intrinsics.checkNotNullParameter(requestedPermissions, "requestedPermissions");
            // Stores a copy, so later changes to the caller's array do not affect this request.
            this.requestedPermissions = ArraysKt.toList(requestedPermissions).toArray(new String[0]);
            return this;
        }

        public final PermissionRequestBuilder onAllGranted(Runnable action) {
            this.allGrantedAction = action;
            return this;
        }

        public final PermissionRequestBuilder onGranted(Consumer callback) {
            this.grantedCallback = callback;
            return this;
        }

        public final PermissionRequestBuilder enableRationale() {
            this.rationaleEnabled = true;
            return this;
        }

        /**
         * Returns whether every permission was already granted at call time, not the outcome of
         * the dialog. The handler captures the callbacks as they are now, so setters called
         * afterwards do not affect it.
         */
        public final boolean request(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            String[] handlerPermissions = this.requestedPermissions;
            if (handlerPermissions == null) {
                Intrinsics.throwUninitializedPropertyAccessException("requestedPermissions");
                handlerPermissions = null;
            }
            PermissionResultHandler handler = new PermissionResultHandler(handlerPermissions, this.allGrantedAction, this.deniedAction, this.permanentlyDeniedAction, this.finallyAction, this.grantedCallback, this.deniedCallback, this.permanentlyDeniedCallback);
            String[] checkedPermissions = this.requestedPermissions;
            if (checkedPermissions == null) {
                Intrinsics.throwUninitializedPropertyAccessException("requestedPermissions");
                checkedPermissions = null;
            }
            boolean granted = this.permissionObject.hasPermissions(Arrays.copyOf(checkedPermissions, checkedPermissions.length));
            // When everything is already granted the result is delivered at once, since a
            // request would ask for nothing and its empty result runs no callback.
            // rationaleRequired starts true and nothing here changes it.
            if (granted || (this.rationaleEnabled && !this.rationaleRequired)) {
                deliverAlreadyGranted(handler, context);
                return granted;
            }
            launchRequest(handler);
            return granted;
        }

        /**
         * Builds the result the platform would give if every requested permission were granted and
         * passes it straight to the handler, so the granted path runs inside request itself. No
         * rationale entries are needed, because handleResult reads them only for denied entries.
         */
        private final void deliverAlreadyGranted(PermissionResultHandler handler, Context context) {
            String[] grantedPermissions = this.requestedPermissions;
            String[] rationalePermissions = null;
            if (grantedPermissions == null) {
                Intrinsics.throwUninitializedPropertyAccessException("requestedPermissions");
                grantedPermissions = null;
            }
            // Every entry reports granted. The rationale flags passed below are all false.
            int[] grantResults = new int[grantedPermissions.length];
            int length = grantResults.length;
            for (int i = 0; i < length; i++) {
                grantResults[i] = PackageManager.PERMISSION_GRANTED;
            }
            String[] resultPermissions = this.requestedPermissions;
            if (resultPermissions == null) {
                Intrinsics.throwUninitializedPropertyAccessException("requestedPermissions");
                resultPermissions = null;
            }
            String[] requested = this.requestedPermissions;
            if (requested == null) {
                Intrinsics.throwUninitializedPropertyAccessException("requestedPermissions");
            } else {
                rationalePermissions = requested;
            }
            handler.handleResult(resultPermissions, grantResults, new boolean[rationalePermissions.length], context);
        }

        /**
         * The order matters. The handler is registered before startRequest so that the result for
         * this code finds it. Rationale state is recorded before the dialog so that handleResult
         * can compare it with the state afterwards.
         */
        private final void launchRequest(PermissionResultHandler handler) {
            int requestId;
            // random request code in [100, 65534)
            requestId = new SecureRandom().nextInt(65434) + 100;
            synchronized (PermissionHelper.getPendingRequests()) {
                PermissionHelper.getPendingRequests().put(Integer.valueOf(requestId), handler);
            }
            String[] rationalePermissions = this.requestedPermissions;
            if (rationalePermissions == null) {
                Intrinsics.throwUninitializedPropertyAccessException("requestedPermissions");
                rationalePermissions = null;
            }
            for (String perm : rationalePermissions) {
                // Records, for each permission, whether a rationale would show before asking;
                // handleResult reads this value as previouslyShown.
                handler.recordRationale(perm, this.permissionObject.shouldShowRationale(perm));
            }
            String[] askedPermissions = this.requestedPermissions;
            if (askedPermissions == null) {
                Intrinsics.throwUninitializedPropertyAccessException("requestedPermissions");
                askedPermissions = null;
            }
            // Passes the full list, and ActivityPermissionObject drops already granted permissions
            // before calling the platform.
            this.permissionObject.startRequest(requestId, Arrays.copyOf(askedPermissions, askedPermissions.length));
        }
    }

    /**
     * The three operations that the builder and dispatchResult need from the component making the
     * request.
     */
    public static abstract class PermissionObject {
        public abstract boolean hasPermissions(String... permissions);

        public abstract void startRequest(int requestCode, String... permissions);

        public abstract boolean shouldShowRationale(String permission);
    }
}
