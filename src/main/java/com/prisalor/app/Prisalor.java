/*
 * Exposes three methods to the web layer through the Capacitor bridge, each resolving the call
 * with a small object. They report whether a debugger is attached, the outcome of a certificate
 * check for a host passed from JavaScript, and the installer package recorded for this app.
 */
package com.prisalor.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Debug;

import com.getcapacitor.PluginMethod;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

import com.getcapacitor.annotation.CapacitorPlugin;

import integrity.CertificateChecker;
import integrity.ValidationResult;

@CapacitorPlugin(name = "Prisalor")
public class Prisalor extends Plugin {
    @PluginMethod
    public void isDebugging(PluginCall call) {
        // True when a debugger is attached now or the process is paused waiting for one to attach.
        Boolean flag = Debug.isDebuggerConnected() || Debug.waitingForDebugger();
        JSObject r = new JSObject();
        r.put("value", flag);
        call.resolve(r);
    }

    @PluginMethod
    public void check(PluginCall call) throws PackageManager.NameNotFoundException {
        // The host to check comes from the caller's "value" option and goes to the validator
        // unchanged.
        String host = call.getString("value");
        ValidationResult result = CertificateChecker.validate(getContext(), host);

        String value;
        // Turns the enum into strings for JavaScript; any result other than VALID or INVALID is
        // reported as "unknown".
        switch (result) {
            case VALID: {
                value = "valid";
                break;
            }
            case INVALID: {
                value = "invalid";
                break;
            }
            default: {
                value = "unknown";
                break;
            }
        }

        JSObject r = new JSObject();
        r.put("value", value);
        call.resolve(r);
    }


    @PluginMethod
    public void getInstallerPackageName(PluginCall call) {
        Context context = getContext();
        String packageName = context.getPackageName();
        // Android returns null when no installer is recorded, such as for sideloaded installs, so
        // the "packageName" key can hold null.
        String installerPackageName = context.getPackageManager().getInstallerPackageName(packageName);

        JSObject r = new JSObject();
        r.put("packageName", installerPackageName);
        call.resolve(r);
    }
}
