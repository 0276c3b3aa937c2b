/*
 * Answers the Flutter methods 'status' and 'request' for gallery access to images or videos, as
 * picked by the 'video' argument. A request stores its channel result in pending and shows the
 * system dialog; the host activity must forward the dialog's outcome to
 * onRequestPermissionsResult, which answers that stored result. Only one request may be
 * outstanding, and dispose fails it with 'cancelled'.
 */
package app.brirenia.starweave.zhihuan

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class GalleryPermissions(private val activity: Activity) {

    private val preferences = activity.getSharedPreferences("gallery_permissions", Activity.MODE_PRIVATE)
    private var pending: MethodChannel.Result? = null
    private var pendingVideo = false
    /**
     * onRequestPermissionsResult returns false for any other code, leaving those results to other
     * handlers.
     */
    private val requestCode = 7344

    private fun readPermission(video: Boolean): String {
        // Below API 33 one storage permission covers images and videos alike, so both also share
        // one preference key.
        if (Build.VERSION.SDK_INT < 33) return Manifest.permission.READ_EXTERNAL_STORAGE
        return if (video) Manifest.permission.READ_MEDIA_VIDEO
        else Manifest.permission.READ_MEDIA_IMAGES
    }

    private fun granted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(activity, permission) ==
            PackageManager.PERMISSION_GRANTED

    private fun status(video: Boolean): String = galleryPermissionStatus(
        fullGranted = granted(readPermission(video)),
        selectedGranted = Build.VERSION.SDK_INT >= 34 &&
            granted(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED),
        scopeRequested = preferences.getBoolean(readPermission(video), false),
        showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
            activity,
            readPermission(video),
        ),
    )

    fun handle(call: MethodCall, result: MethodChannel.Result) {
        val video = call.argument<Boolean>("video") == true
        when (call.method) {
            "status" -> result.success(status(video))
            "request" -> {
                // A second request while one is waiting is rejected rather than replacing the
                // stored result.
                if (pending != null) {
                    result.error("busy", "正在申请相册权限，请稍后重试", null)
                    return
                }
                val current = status(video)
                if (current == "granted" || current == "limited") {
                    result.success(current)
                    return
                }
                pending = result
                // Saved because the permission callback gets only the code and results, not the
                // call's arguments.
                pendingVideo = video
                val permissions = mutableListOf(readPermission(video))
                if (Build.VERSION.SDK_INT >= 34) {
                    permissions += Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
                }
                try {
                    ActivityCompat.requestPermissions(
                        activity,
                        permissions.toTypedArray(),
                        requestCode,
                    )
                } catch (_: Exception) {
                    pending = null
                    result.error("unavailable", "无法申请相册权限，请稍后重试", null)
                }
            }
            else -> result.notImplemented()
        }
    }

    fun onRequestPermissionsResult(
        code: Int,
        grantResults: IntArray,
    ): Boolean {
        if (code != requestCode) return false
        val result = pending
        pending = null
        // An empty result array leaves the requested flag unset, so such a result alone never
        // turns the status into permanentlyDenied.
        if (grantResults.isNotEmpty()) {
            preferences.edit().putBoolean(readPermission(pendingVideo), true).apply()
        }
        // The answer is a fresh status check rather than a reading of grantResults; with no
        // pending result nothing is answered, yet the code is still claimed.
        result?.success(status(pendingVideo))
        return true
    }

    fun dispose() {
        pending?.error("cancelled", "相册授权已取消，请重试", null)
        pending = null
    }
}
