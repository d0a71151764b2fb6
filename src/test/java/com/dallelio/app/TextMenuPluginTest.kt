/*
 * Checks that the TextMenu plugin follows the activity's text-selection action mode. Opening the
 * mode sends an "open" event. addMenuItems puts new items into the live menu with SVG icons,
 * clicking such an item sends a "click" event, and close ends the mode. RecordingShadowPicture
 * keeps the canvas each Picture records on, so the test can read the color the SVG icon was drawn
 * with.
 */
package com.dallelio.app

import android.graphics.Canvas
import android.graphics.Picture
import android.graphics.drawable.PictureDrawable
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.shadows.ShadowPicture

/** Keeps the canvas a Picture was recorded on, to read what an SVG icon drew. */
@Implements(Picture::class)
class RecordingShadowPicture : ShadowPicture() {
    /**
     * Set when recording starts; reading it before then throws.
     */
    lateinit var canvas: Canvas

    /**
     * Runs the normal recording and keeps the canvas it returns.
     */
    @Implementation
    override fun beginRecording(width: Int, height: Int): Canvas = super.beginRecording(width, height).also { canvas = it }
}

/** The "TextMenu" plugin over the activity's action mode (the menu a text selection opens). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadowWebView::class, RecordingShadowPicture::class])
class TextMenuPluginTest {
    private val selectionMenu = object : ActionMode.Callback {
        // Adds one "Copy" item with id 1 and returns true, so the action mode starts.
        override fun onCreateActionMode(mode: ActionMode, menu: Menu) = menu.add(0, 1, 0, "Copy").let { true }
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem) = false
        override fun onDestroyActionMode(mode: ActionMode) {}
    }

    private fun titles(items: JSONArray) = (0 until items.length()).map { items.getJSONObject(it).getString("title") }

    @Test
    fun followsTheActionModeAndAddsClickableItems() = WebPage().use { page ->
        val open = page.listen("TextMenu", "open")
        val close = page.listen("TextMenu", "close")
        val click = page.listen("TextMenu", "click")
        // The mode is started on the activity; the plugin reacts to it, and the !! fails the test
        // if no mode starts.
        val mode = page.activity.startActionMode(selectionMenu)!!
        // Settling delivers the "open" event, which should list exactly the existing "Copy" item.
        page.settle()
        assertEquals(listOf("Copy"), titles(page.data(open).single().getJSONArray("menuItems")))
        assertTrue(page.call("TextMenu", "isOpen").getJSONObject("data").getBoolean("isOpen"))
        val menu = page.call("TextMenu", "getMenuItems").getJSONObject("data")
        assertTrue(menu.getBoolean("isOpened"))
        assertEquals(listOf("Copy"), titles(menu.getJSONArray("menuItems")))

        // A 24x24 square filled with currentColor.
        val icon = """<svg xmlns="http://www.w3.org/2000/svg" width="24" height="24"><rect width="24" height="24" fill="currentColor"/></svg>"""
        val added = page.call("TextMenu", "addMenuItems", JSONObject().put("menuItems",
            JSONArray().put(JSONObject().put("title", "Translate").put("itemId", 7).put("order", 2).put("icon", icon))))
            .getJSONObject("data")
        // The new items are reported apart from the items already in the menu, which stay
        // ["Copy"].
        assertEquals(listOf("Translate"), titles(added.getJSONArray("newMenuItems")))
        assertEquals(listOf("Copy"), titles(added.getJSONArray("menuItems")))
        val item = mode.menu.findItem(7)
        // The icon is a PictureDrawable; the recorded canvas is extracted as a ShadowLegacyCanvas
        // to read the paths drawn on it.
        val picture = (item.icon as PictureDrawable).picture
        val drawn = Shadow.extract<ShadowLegacyCanvas>(Shadow.extract<RecordingShadowPicture>(picture).canvas)
        // currentColor in the SVG was drawn in opaque grey.
        assertEquals(0xFF808080.toInt(), drawn.getDrawnPathPaint(0).color)

        // Clicking item 7 in the live menu is handled, and after settling a single "click" event
        // names it.
        assertTrue(mode.menu.performIdentifierAction(7, 0))
        page.settle()
        assertEquals("Translate", page.data(click).single().getJSONObject("menuItem").getString("title"))

        // A call without menuItems is rejected with the code "badParameters".
        val rejected = page.call("TextMenu", "addMenuItems")
        assertEquals("badParameters", rejected.getJSONObject("error").getString("code"))

        assertTrue(page.call("TextMenu", "close").getBoolean("success"))
        // Closing sends exactly one message on the close listener's id.
        assertEquals(1, page.answers(close).size)
        assertFalse(page.call("TextMenu", "isOpen").getJSONObject("data").getBoolean("isOpen"))
    }
}
