/*
 * Drives the AudioSwitch plugin through a WebPage, which posts calls over the bridge and reads
 * back the answers and the "changed" events. phone() builds the page first and only then marks
 * telephony and audio output as present and registers a single built-in speaker. Only plugin calls
 * made afterwards can see that setup. The first test runs the calls in the order start, activate,
 * selectDevice, deactivate, stop. The second test sends the permission request, then answers the
 * dialog it starts by handing a result back to the activity.
 */
package com.dallelio.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder

/** The "AudioSwitch" plugin over Robolectric's audio shadows: a phone with an earpiece and a speaker. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadowWebView::class])
class AudioSwitchPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Marks telephony and audio output as present and lists one built-in speaker as an output
     * device; the tests below expect both an earpiece and a speakerphone on this setup.
     */
    private fun phone() = WebPage().also {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT, true)
        shadowOf(audioManager).setOutputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()))
    }

    /**
     * Maps an array of device objects to their "name" strings, keeping the array order.
     */
    private fun names(devices: org.json.JSONArray) = (0 until devices.length()).map { devices.getJSONObject(it).getString("name") }

    /**
     * Asserts that the call succeeded, using the method name as the failure message so a failing
     * step names itself.
     */
    private fun resolves(page: WebPage, method: String) = assertTrue(method, page.call("AudioSwitch", method).getBoolean("success"))

    @Test
    fun startListsThePhonesDevicesAndSelectDevicePicksOneById() = phone().use { page ->
        val changed = page.listen("AudioSwitch", "changed")
        resolves(page, "start")
        // start sends at least one "changed" event; the last one holds the current device list and
        // selection.
        val event = page.data(changed).last()
        assertEquals(listOf("Earpiece", "Speakerphone"), names(event.getJSONArray("devices")))
        // Right after start, the earpiece is the selected device.
        assertEquals("earpiece", event.getJSONObject("selectedDevice").getString("type"))

        val list = page.call("AudioSwitch", "getAvailableAudioDevices").getJSONObject("data").getJSONArray("list")
        assertEquals(listOf("Earpiece", "Speakerphone"), names(list))
        // Index 1 is the speakerphone, going by the order asserted just above.
        val speaker = list.getJSONObject(1)
        assertEquals("speaker", speaker.getString("type"))

        // activate runs before selectDevice here, and deactivate and stop below undo the calls in
        // reverse order.
        resolves(page, "activate")
        assertTrue(page.call("AudioSwitch", "selectDevice", JSONObject().put("id", speaker.getInt("id"))).getBoolean("success"))
        assertEquals("Speakerphone", page.call("AudioSwitch", "getSelectedAudioDevice").getJSONObject("data").getJSONObject("device").getString("name"))
        assertEquals("Speakerphone", page.data(changed).last().getJSONObject("selectedDevice").getString("name"))
        // Choosing the speaker turns speakerphone on in the AudioManager.
        assertTrue(audioManager.isSpeakerphoneOn)

        // No listed device has id 1, so the call is answered with an error, not success.
        val unknown = page.call("AudioSwitch", "selectDevice", JSONObject().put("id", 1))
        assertEquals("device not found", unknown.getJSONObject("error").getString("message"))
        resolves(page, "deactivate")
        resolves(page, "stop")
    }

    @Test
    fun requestBluetoothConnectPermissionFollowsTheUsersAnswer() = WebPage().use { page ->
        // The user answers the system's permission dialog.
        fun answer(granted: Boolean): JSONObject {
            // send returns without the answer; the request stays pending until the dialog result
            // arrives.
            val id = page.send("AudioSwitch", "requestBluetoothConnectPermission")
            // The grant is made before the result comes back, so a permission check after the
            // result sees the permission as held.
            if (granted) shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
            // The plugin asks through a system dialog started for a result; its intent is used to
            // route the answer back.
            val dialog = shadowOf(page.activity).nextStartedActivityForResult.intent
            // The result carries the permission names and results extras the way the system dialog
            // returns them.
            shadowOf(page.activity).receiveResult(dialog, Activity.RESULT_OK, Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.BLUETOOTH_CONNECT))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                    intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED)))
            // Settling lets the plugin thread and the main looper send the answer, which is then
            // read by its call id.
            page.settle()
            return page.answers(id).last()
        }
        // Each answer() call sends a new request with its own id, so the denied and granted cases
        // do not share answers.
        assertEquals("Permission Denied", answer(false).getJSONObject("error").getString("message"))
        assertTrue(answer(true).getBoolean("success"))
    }
}
