package com.prisalor.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Debug;

import com.getcapacitor.a1_2;
import com.getcapacitor.j0_2;
import com.getcapacitor.u0_2;
import com.getcapacitor.v0_2;

import f1.b_2;

import i5.c_2;

@b_2(name = "Prisalor")
public class Prisalor extends u0_2 {
    @a1_2
    public void isDebugging(v0_2 call) {
        // True when a debugger is attached or the process is waiting for one.
        Boolean flag = Debug.isDebuggerConnected() || Debug.waitingForDebugger();
        j0_2 r = new j0_2();
        r.put("value", flag);
        call.y(r);
    }

    @a1_2
    public void check(v0_2 call) throws PackageManager.NameNotFoundException {
        String host = call.p("value");
        c_2 result = i5.b_2.c(getContext(), host);

        String value;
        switch (result) {
            case VALID: {
                value = "valid";
                break;
            }
            case INVALID: {
                value = "invalid";
                break;
            }
            // Any result other than VALID or INVALID is reported to the caller as "unknown".
            default: {
                value = "unknown";
                break;
            }
        }

        j0_2 r = new j0_2();
        r.m("value", value);
        call.y(r);
    }


    @a1_2
    public void getInstallerPackageName(v0_2 call) {
        Context context = getContext();
        String packageName = context.getPackageName();
        // This can be null when no installer was recorded. The key "packageName" carries the
        // installer's name, not this app's.
        String installerPackageName = context.getPackageManager().getInstallerPackageName(packageName);

        j0_2 r = new j0_2();
        r.m("packageName", installerPackageName);
        call.y(r);
    }
}
