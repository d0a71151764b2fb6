/*
 * Hosts a media picker or editor fragment, chosen by the "mode" extra, and turns the fragment's
 * reply into this activity's result. onCreate applies the theme from the launch extras, commits
 * one fragment into fragment_container and then registers the "attachment" listener. Replies reach
 * onAttachmentResult either through that listener or relayed from the editor's back and send keys.
 * It finishes the activity with a serialized path string under the "data" extra or with no data.
 * In edit mode the MediaManager flow is collected to completion before the editor is added.
 */
package org.cyvoza.mediamanager

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import app.media.MediaManager
import app.permissions.PermissionHelper
import app.photoedit.MediaPickerFragment
import app.photoedit.PhotoEditFragment
import app.photoedit.VideoEditFragment
import androidx.core.os.bundleOf
import kotlinx.coroutines.launch
import theme.Theme
import util.DimensionUtils
import util.LocaleHelper
import util.ThemeColors

class AttachmentActivity : AppCompatActivity() {

    private fun registerResultListener() {
        supportFragmentManager.setFragmentResultListener(
            "attachment",
            this
        ) { requestKey, bundle ->
            onAttachmentResult(requestKey, bundle)
        }
    }

    private fun onAttachmentResult(requestKey: String, result: Bundle) {
        // Empty bundles and other keys are ignored, and the activity stays open.
        if (requestKey != "attachment" || result.isEmpty) {
            return
        }

        // Navegación hacia atrás
        if (result.getBoolean("NAVIGATE_BACK_RESULT")) {
            // Back navigation ends with RESULT_OK but no data intent, so the caller sees success
            // without any paths.
            finishWithResult(cancelled = false)
            return
        }

        // Error en el fragmento
        if (result.getBoolean("ERROR_RESULT")) {
            finishWithResult(cancelled = true)
            return
        }

        // Resultado exitoso
        val paths = result.getString("RESULT_ARRAY_DATA")
        // A missing or empty path string counts as failure. For example, a send whose serialized
        // paths come back empty finishes with RESULT_CANCELED.
        if (paths.isNullOrEmpty()) {
            finishWithResult(cancelled = true)
            return
        }

        returnResult(paths)
    }

    private fun finishWithResult(cancelled: Boolean) {
        setResult(if (cancelled) Activity.RESULT_CANCELED else Activity.RESULT_OK)
        finish()
    }

    /**
     * The serialized path string is returned unchanged under the "data" extra.
     */
    private fun returnResult(data: String?) {
        val resultIntent = Intent().apply {
            putExtra("data", data)
        }

        setResult(RESULT_OK, resultIntent)
        finish()
    }

    private fun readIntentExtras() {
        val pickMode = "pick"
        val editMode = "edit"

        // Without extras nothing can be shown, so the activity finishes cancelled, and returning
        // the Unit from finishWithResult also leaves readIntentExtras.
        val extras = intent.extras ?: run {
            return finishWithResult(cancelled = true)
        }

        // The theme is applied before any fragment is created, and missing keys fall back to the
        // light theme and the default hex color.
        val currentTheme = extras.getString("theme", Theme.LIGHT.value)
        val primaryColor = extras.getString("primaryColor", "#8056E0")

        applyTheme(currentTheme, primaryColor)

        // With these defaults a bare launch is a single-image pick: mode "pick", maxCount 1,
        // mediaType "image", aspect ratio 0 by 0 and a rectangle cropper.
        val currentAction = extras.getString("mode", "pick")
        val aspectRatioWidth = extras.getInt("aspectRatioWidth", 0)
        val aspectRatioHeight = extras.getInt("aspectRatioHeight", 0)
        val cropperShape = extras.getString("cropperShape", "rectangle")
        val maxCount = extras.getInt("maxCount", 1)
        val mediaType = extras.getString("mediaType", "image")
        val pathToEdit = extras.getString("pathToEdit", "")

        if (currentAction == pickMode) {
            showPickFragment(
                aspectRatioWidth,
                aspectRatioHeight,
                cropperShape,
                maxCount,
                mediaType
            )
        } else if (currentAction == editMode) {
            startEditing(
                mediaType,
                pathToEdit,
                aspectRatioWidth,
                aspectRatioHeight,
                cropperShape,
                maxCount
            )
        } else {
            // An unknown mode finishes without calling setResult, so the caller receives the
            // platform default RESULT_CANCELED.
            finish()
        }
    }

    private fun startEditing(
        mediaType: String,
        pathToEdit: String,
        aspectRatioWidth: Int,
        aspectRatioHeight: Int,
        cropperShape: String,
        maxCount: Int
    ) {
        // Espera la recolección de medios y luego abre el editor
        lifecycleScope.launch {
            // collect returns only when the flow completes. lifecycleScope cancels this coroutine
            // if the activity is destroyed first, and then the editor is never added.
            collectMedia()
            launchEditFragment(mediaType, pathToEdit, aspectRatioWidth, aspectRatioHeight, cropperShape, maxCount)
        }
    }

    private suspend fun collectMedia() {
        // ListCollector hereda FlowCollector, espera ArrayList<*>
        MediaManager.loadMediaList(applicationContext)
            .collect(ListCollector)
    }

    private fun launchEditFragment(
        mediaType: String,
        pathToEdit: String,
        aspectRatioWidth: Int,
        aspectRatioHeight: Int,
        cropperShape: String,
        maxCount: Int
    ) {

        // Tag and back-stack name are the class simple name. The editor of the file's kind reports
        // send and back under its own keys, relayed here as the "attachment" result.
        val editor = if (mediaType == "video") VideoEditFragment.newInstanceForPath(pathToEdit, maxCount, true, false)
            else PhotoEditFragment.Companion.newInstanceFromFile(pathToEdit, aspectRatioWidth, aspectRatioHeight, cropperShape, maxCount, true, true)
        // Setting a listener again for the same key replaces the earlier one. The back bundle is
        // forwarded as it is, so its flags decide the outcome.
        supportFragmentManager.setFragmentResultListener("REQUEST_BACK_KEY", this) { _, bundle -> onAttachmentResult("attachment", bundle) }
        supportFragmentManager.setFragmentResultListener("REQUEST_SEND_KEY", this) { _, _ ->
            val paths = MediaManager.getAllMedia().map { it.path }
            onAttachmentResult("attachment", bundleOf("RESULT_ARRAY_DATA" to MediaManager.serializeMediaPaths(paths, mediaType == "video", this)))
        }
        // After a configuration change the restored editor is still in the container and is kept.
        if (supportFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.fragment_container,
                    editor,
                    editor::class.simpleName
                )
                .addToBackStack(editor::class.simpleName)
                .commit()
        }
    }

    private fun applyTheme(theme: String?, color: String) {
        // The Java static field Companion is reached as a value; Theme.Companion.x() would name the nested class.
        val themes = Theme.Companion
        val value = themes.findByKey(theme)
        ThemeColors.applyColor(color, value)
    }

    private fun showPickFragment(
        aspectRatioWidth: Int,
        aspectRatioHeight: Int,
        cropperShape: String,
        maxCount: Int,
        mediaType: String
    ) {
        val pickers = MediaPickerFragment.Companion
        // After a configuration change the restored picker is still in the container and is kept.
        if (supportFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            // The last argument is the same "attachment" string that registerResultListener
            // listens on.
            supportFragmentManager.beginTransaction().replace(
                R.id.fragment_container,
                pickers.newInstance(
                    aspectRatioWidth,
                    aspectRatioHeight,
                    cropperShape,
                    maxCount,
                    mediaType,
                    "attachment"
                ),
                MediaPickerFragment::class.simpleName
            ).addToBackStack(MediaPickerFragment::class.simpleName).commit()
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        // Every resource lookup of this activity goes through the context that
        // LocaleHelper.wrapContext returns.
        super.attachBaseContext(LocaleHelper.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attachment)

        // The root layout is padded by the system bar insets. Returning the insets unconsumed
        // keeps them available to the child views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<LinearLayout>(R.id.main)) { v, insets ->
            val sysBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(sysBars.left, sysBars.top, sysBars.right, sysBars.bottom)
            insets
        }

        DimensionUtils.refreshScreenDimens(this)

        readIntentExtras()

        // commit() only schedules the fragment transaction, and FragmentManager keeps a result
        // until a listener for its key is set, so registering here is still early enough.
        registerResultListener()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Grant results go to PermissionHelper after the default handling.
        PermissionHelper.companion.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }
}
