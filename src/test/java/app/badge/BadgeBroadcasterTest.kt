package app.badge

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import org.robolectric.RuntimeEnvironment
import app.shortcut.BadgeException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BadgeBroadcasterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val generic = "me.leolin.shortcutbadger.BADGE_COUNT_UPDATE"
    private val launcher = "com.launcher.action.BADGE"

    private fun receiverFor(action: String) {
        val component = ComponentName("com.launcher", "com.launcher.BadgeReceiver")
        val pm = shadowOf(app.packageManager)
        pm.addOrUpdateReceiver(ActivityInfo().apply { packageName = component.packageName; name = component.className })
        pm.addIntentFilterForReceiver(component, IntentFilter(action))
    }

    private fun sentActions() = shadowOf(app).broadcastIntents.map { it.action }

    @Test
    fun genericBadgeActionReachesItsReceiver() {
        receiverFor(generic)
        BadgeBroadcaster.sendBadgeUpdate(app, Intent(launcher).putExtra("badge_count", 3))
        assertEquals(listOf(generic), sentActions())
        assertEquals(3, shadowOf(app).broadcastIntents[0].getIntExtra("badge_count", 0))
    }

    @Test
    fun fallsBackToTheGivenIntentAndFailsWhenNothingAnswers() {
        receiverFor(launcher)
        BadgeBroadcaster.sendBadgeUpdate(app, Intent(launcher))
        assertEquals(listOf(launcher), sentActions())
        assertThrows(BadgeException::class.java) { BadgeBroadcaster.sendBadgeUpdate(app, Intent("nobody.listens")) }
    }
}
