/*
 * Hosts the Flutter engine and attaches three native handlers to method channels named after the
 * package, so the Dart side reaches them as "<package>/chat_files",
 * "<package>/chat_video_metadata" and "<package>/gallery_permissions". Activity results go first
 * to the chat file handler and permission results to the gallery permission handler. Whatever a
 * handler declines falls through to the base activity. On destroy each handler is disposed before
 * the base activity is torn down.
 */
package app.brirenia.starweave.zhihuan

import android.content.Intent
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * Creates the three channel handlers, registers each on its own channel and hands them the
 * activity's results.
 */
class MainActivity : FlutterActivity() {
    /**
     * Set in configureFlutterEngine; the result callbacks and onDestroy read these fields, so they
     * rely on the engine having been configured first.
     */
    private lateinit var chatFiles: ChatFiles
    private lateinit var chatVideoMetadata: ChatVideoMetadata
    private lateinit var galleryPermissions: GalleryPermissions

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        chatFiles = ChatFiles(this)
        // Unlike the other two handlers, this one gets only the cache directory, not the activity.
        chatVideoMetadata = ChatVideoMetadata(cacheDir)
        galleryPermissions = GalleryPermissions(this)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, "$packageName/chat_files").setMethodCallHandler(chatFiles::handle)
        MethodChannel(messenger, "$packageName/chat_video_metadata")
            .setMethodCallHandler(chatVideoMetadata::handle)
        MethodChannel(messenger, "$packageName/gallery_permissions")
            .setMethodCallHandler(galleryPermissions::handle)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A false return means the chat file handler did not take the result, so the base activity
        // gets it; permission results below follow the same rule.
        if (!chatFiles.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        if (!galleryPermissions.onRequestPermissionsResult(requestCode, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onDestroy() {
        // Disposing before super.onDestroy lets the handlers answer calls that are still pending,
        // as the tests check, while the activity is still there.
        chatFiles.dispose()
        chatVideoMetadata.dispose()
        galleryPermissions.dispose()
        super.onDestroy()
    }
}
