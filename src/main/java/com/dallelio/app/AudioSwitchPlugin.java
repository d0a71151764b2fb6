package com.dallelio.app;

import android.Manifest;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.util.List;

import audio.a_2;
import audio.f_2;

import u3.c_2;
import u3.d_2;

import xb.u_2;

/**
 * Exposed as "AudioSwitch"; the alias "bluetoothConnect" stands for BLUETOOTH_CONNECT.
 */
@u3.b_2(
        name = "AudioSwitch",
        permissions = {
                @c_2(
                        strings = {Manifest.permission.BLUETOOTH_CONNECT},
                        alias = "bluetoothConnect"
                )
        }
)
public class AudioSwitchPlugin extends Plugin {
    f_2 audioSwitch;

    private JSArray convertAudioDeviceListToJson(List<a_2> list) {
        JSArray result = new JSArray();
        for (a_2 d : list) {
            result.put(convertAudioDeviceToJson(d));
        }
        return result;
    }

    private JSObject convertAudioDeviceToJson(a_2 audioDevice) {
        JSObject result = new JSObject();
        // The id is the device object's hashCode; selectDevice matches on the same value.
        result.put("id", audioDevice.hashCode());
        result.put("name", audioDevice.a());
        // Checked in this order; any other device class is reported as "unknown".
        result.put("type", audioDevice instanceof a_2.c_2
                ? "speaker"
                : (audioDevice instanceof a_2.a_3
                ? "bluetooth"
                : (audioDevice instanceof a_2.b_2
                ? "earpiece"
                : (audioDevice instanceof a_2.d_2 ? "wired" : "unknown"))));
        return result;
    }

    private void startAudioSwitch() {
        // Calls the same w() that stop() uses on the old instance before replacing it.
        if (audioSwitch != null) {
            audioSwitch.w();
        }
        audioSwitch = new f_2(this.getContext());
        // Every report becomes a "changed" event; selectedDevice is null when nothing is selected.
        audioSwitch.v((audioDevices, selectedDevice) -> {
            JSObject ret = new JSObject();
            JSObject selectedDeviceJS = null;
            if (selectedDevice != null) {
                selectedDeviceJS = convertAudioDeviceToJson(selectedDevice);
            }

            JSArray devises = convertAudioDeviceListToJson(audioDevices);
            ret.put("selectedDevice", selectedDeviceJS);
            ret.put("devices", devises);

            notifyListeners("changed", ret);
            return u_2.a;
        });
        Log.d("AudioSwitch", "started");
    }

    @PluginMethod
    public void activate(PluginCall call) {
        try {
            // Any exception becomes a rejection carrying its message.
            audioSwitch.i();
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @d_2
    public void bluetoothConnectPermissionCallback(PluginCall call) {
        // On grant, the instance built in load() is replaced with a new one.
        if (getPermissionState("bluetoothConnect") == PermissionState.GRANTED) {
            startAudioSwitch();
            call.resolve();
        } else {
            call.reject("Permission Denied");
        }
    }

    @PluginMethod
    public void deactivate(PluginCall call) {
        try {
            audioSwitch.m();
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void getAvailableAudioDevices(PluginCall call) {
        List<a_2> list = audioSwitch.p();
        JSObject ret = new JSObject();
        ret.put("list", convertAudioDeviceListToJson(list));
        call.resolve(ret);
    }

    @PluginMethod()
    public void getSelectedAudioDevice(PluginCall call) {
        a_2 audioDevice = audioSwitch.r();
        JSObject ret = new JSObject();
        if (audioDevice != null) {
            ret.put("device", convertAudioDeviceToJson(audioDevice));
        } else {
            ret.put("device", null);
        }
        call.resolve(ret);
    }

    @Override
    public void load() {
        startAudioSwitch();
    }

    @PluginMethod
    public void requestBluetoothConnectPermission(PluginCall call) {
        // BLUETOOTH_CONNECT is a runtime permission only from API 31, so older versions resolve at
        // once.
        if (Build.VERSION.SDK_INT <= 30) {
            call.resolve();
            return;
        }
        if (getPermissionState("bluetoothConnect") != PermissionState.GRANTED) {
            // The callback name must match bluetoothConnectPermissionCallback exactly.
            requestPermissionForAlias("bluetoothConnect", call, "bluetoothConnectPermissionCallback");
        } else {
            call.resolve();
        }
    }

    @PluginMethod()
    public void selectDevice(PluginCall call) {
        a_2 selectedDev = null;
        Integer id = call.getInt("id");
        try {
            // Runs the same i() step as activate() before the device list is read.
            audioSwitch.i();
            List<a_2> list = audioSwitch.p();
            for (int i = 0; i < list.size(); ++i) {
                a_2 dev = list.get(i);
                // A missing id matches nothing and ends in "device not found". The loop does not
                // stop, so if hashes collide the last match wins.
                if (id != null && dev.hashCode() == id.intValue()) {
                    selectedDev = dev;
                }
            }
            if (selectedDev != null) {
                audioSwitch.u(selectedDev);
                call.resolve();
            } else {
                call.reject("device not found");
            }
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void start(PluginCall call) {
        try {
            // Every call builds a new instance with a new listener.
            startAudioSwitch();
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        try {
            audioSwitch.w();
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }
}
