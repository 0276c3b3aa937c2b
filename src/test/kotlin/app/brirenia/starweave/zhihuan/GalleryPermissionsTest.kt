/*
 * Checks the gallery_permissions channel's status and request calls, which read the media
 * permissions for images or video and report granted, limited, denied or permanentlyDenied. Grants
 * come from the shadow application. answerRequest plays the system's part by feeding
 * checkSelfPermission results back through MainActivity.onRequestPermissionsResult.
 */
package app.brirenia.starweave.zhihuan

import android.Manifest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GalleryPermissionsTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()

    private fun send(method: String, video: Boolean) =
        activity.send("gallery_permissions", method, mapOf("video" to video))

    private fun grant(permission: String) = shadowOf(activity.application).grantPermissions(permission)

    /** Answers the last permission request as the system would, with what is granted by then. */
    private fun answerRequest() {
        val request = shadowOf(activity).lastRequestedPermission
        // Each requested permission is reported in its current state, so the grants made before
        // this call decide the answer.
        val results = request.requestedPermissions.map { activity.checkSelfPermission(it) }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results.toIntArray())
    }

    @Test
    fun statusFollowsTheReadPermission() {
        assertEquals("denied", send("status", video = true).value)
        grant(Manifest.permission.READ_MEDIA_VIDEO)
        assertEquals("granted", send("status", video = true).value)
        assertEquals("denied", send("status", video = false).value)
    }

    @Test
    fun statusRules() {
        // In these rows a true first flag gives granted; with it false, the second and third flags
        // choose limited, denied or permanentlyDenied, and a true fourth flag turns
        // permanentlyDenied back into denied.
        assertEquals("granted", galleryPermissionStatus(true, true, true, false))
        assertEquals("limited", galleryPermissionStatus(false, true, true, false))
        assertEquals("denied", galleryPermissionStatus(false, true, false, false))
        assertEquals("permanentlyDenied", galleryPermissionStatus(false, false, true, false))
        assertEquals("denied", galleryPermissionStatus(false, false, true, true))
    }

    @Test
    fun requestAnswersOnPermissionResult() {
        val answer = send("request", video = false)
        // An image request asks for both READ_MEDIA_IMAGES and READ_MEDIA_VISUAL_USER_SELECTED;
        // granting only the second then yields limited.
        assertArrayEquals(
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED),
            shadowOf(activity).lastRequestedPermission.requestedPermissions,
        )
        // A second request while the first is still open is answered busy.
        assertEquals("busy", send("request", video = false).error)
        grant(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
        answerRequest()
        assertEquals("limited", answer.value)
    }

    @Test
    fun refusedRequestIsRecorded() {
        // A video request refused with no rationale shown answers permanentlyDenied, and later
        // status calls report the same.
        val answer = send("request", video = true)
        answerRequest()
        assertEquals("permanentlyDenied", answer.value)
        assertEquals("permanentlyDenied", send("status", video = true).value)
        shadowOf(activity.packageManager)
            .setShouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_VIDEO, true)
        assertEquals("denied", send("status", video = true).value)
        assertEquals("denied", send("status", video = false).value)
    }

    @Test
    fun destroyCancelsPendingRequest() {
        val answer = send("request", video = false)
        // Destroying the activity answers the pending request with the cancelled error.
        controller.destroy()
        assertEquals("cancelled", answer.error)
    }
}
