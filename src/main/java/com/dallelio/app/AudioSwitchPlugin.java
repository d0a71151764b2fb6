/*
 * Exposes device audio routing from the AudioSwitch library to the web layer as the Capacitor
 * plugin "AudioSwitch". startAudioSwitch builds the single shared AudioSwitch instance and
 * registers a listener that turns the device list and the current selection into JSON and emits
 * them as "changed" events. The plugin methods read or drive that instance, which load() creates
 * when the plugin loads. Each device's JSON id is its hashCode, and selectDevice finds a device
 * again by comparing that number against the current device list.
 */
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

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.twilio.audioswitch.AudioDevice;
import com.twilio.audioswitch.AudioSwitch;

import kotlin.Unit;

@CapacitorPlugin(
        name = "AudioSwitch",
        permissions = {
                @Permission(
                        strings = {Manifest.permission.BLUETOOTH_CONNECT},
                        alias = "bluetoothConnect"
                )
        }
)
public class AudioSwitchPlugin extends Plugin {
    // Replaced, not reused, by every start call and by a granted Bluetooth permission; the plugin
    // methods use whichever instance is current.
    AudioSwitch audioSwitch;

    private JSArray convertAudioDeviceListToJson(List<? extends AudioDevice> list) {
        JSArray result = new JSArray();
        for (AudioDevice d : list) {
            result.put(convertAudioDeviceToJson(d));
        }
        return result;
    }

    private JSObject convertAudioDeviceToJson(AudioDevice audioDevice) {
        JSObject result = new JSObject();
        // The id is only the device's hashCode, so a device reported as id 12345 is found again by
        // selectDevice only if a device in the list read then also hashes to 12345.
        result.put("id", audioDevice.hashCode());
        result.put("name", audioDevice.getName());
        // Checked in order speaker, Bluetooth, earpiece, wired; any other subtype is reported as
        // "unknown".
        result.put("type", audioDevice instanceof AudioDevice.Speakerphone
                ? "speaker"
                : (audioDevice instanceof AudioDevice.BluetoothHeadset
                ? "bluetooth"
                : (audioDevice instanceof AudioDevice.Earpiece
                ? "earpiece"
                : (audioDevice instanceof AudioDevice.WiredHeadset ? "wired" : "unknown"))));
        return result;
    }

    private void startAudioSwitch() {
        // Stops the old instance, as stop() does, before replacing it.
        if (audioSwitch != null) {
            audioSwitch.stop();
        }
        audioSwitch = new AudioSwitch(this.getContext());
        // AudioSwitch calls this with every device list or selection change; selectedDevice may be
        // null, and Unit.INSTANCE is returned because the callback is a Kotlin function.
        audioSwitch.start((audioDevices, selectedDevice) -> {
            JSObject ret = new JSObject();
            JSObject selectedDeviceJS = null;
            if (selectedDevice != null) {
                selectedDeviceJS = convertAudioDeviceToJson(selectedDevice);
            }

            JSArray devices = convertAudioDeviceListToJson(audioDevices);
            // A missing selection is sent as a null "selectedDevice" rather than leaving the key
            // out.
            ret.put("selectedDevice", selectedDeviceJS);
            ret.put("devices", devices);

            notifyListeners("changed", ret);
            return Unit.INSTANCE;
        });
        Log.d("AudioSwitch", "started");
    }

    @PluginMethod
    public void activate(PluginCall call) {
        try {
            audioSwitch.activate();
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PermissionCallback
    public void bluetoothConnectPermissionCallback(PluginCall call) {
        // On grant the switch is started again, so the new instance is built while the Bluetooth
        // permission is held.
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
            audioSwitch.deactivate();
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void getAvailableAudioDevices(PluginCall call) {
        List<AudioDevice> list = audioSwitch.getAvailableAudioDevices();
        JSObject ret = new JSObject();
        ret.put("list", convertAudioDeviceListToJson(list));
        call.resolve(ret);
    }

    @PluginMethod()
    public void getSelectedAudioDevice(PluginCall call) {
        AudioDevice audioDevice = audioSwitch.getSelectedAudioDevice();
        JSObject ret = new JSObject();
        if (audioDevice != null) {
            ret.put("device", convertAudioDeviceToJson(audioDevice));
        } else {
            // Sends an explicit null so the caller always gets a "device" key.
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
        // BLUETOOTH_CONNECT is a runtime permission only from API 31, so on API 30 (R) and below
        // the call resolves at once.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            call.resolve();
            return;
        }
        if (getPermissionState("bluetoothConnect") != PermissionState.GRANTED) {
            requestPermissionForAlias("bluetoothConnect", call, "bluetoothConnectPermissionCallback");
        } else {
            call.resolve();
        }
    }

    @PluginMethod()
    public void selectDevice(PluginCall call) {
        AudioDevice selectedDev = null;
        // Null when the caller sends no integer "id"; then no device matches and the call rejects
        // with "device not found".
        Integer id = call.getInt("id");
        try {
            // Activates audio, as activate() does, before the device list is read.
            audioSwitch.activate();
            List<AudioDevice> list = audioSwitch.getAvailableAudioDevices();
            // The loop does not stop at a match, so if two devices share a hashCode the later one
            // is chosen.
            for (int i = 0; i < list.size(); ++i) {
                AudioDevice dev = list.get(i);
                if (id != null && dev.hashCode() == id.intValue()) {
                    selectedDev = dev;
                }
            }
            if (selectedDev != null) {
                audioSwitch.selectDevice(selectedDev);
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
            startAudioSwitch();
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        try {
            audioSwitch.stop();
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }
}
