/*
 * Drives the chat_files channel through a real MainActivity under Robolectric, the way the Dart
 * side would. It checks each answer's value or error code along with the intents, files and
 * MediaStore rows that the call leaves behind. Source files are written to a Downloads folder
 * under filesDir and shared through FileProvider with the "<package>.chatfiles" authority, so
 * calls receive content URIs. Calls that finish on a background thread are waited for with await,
 * which idles the main looper. Calls that wait on a dialog or a settings screen are stepped
 * through with Robolectric shadows.
 */
package app.brirenia.starweave.zhihuan

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(RobolectricTestRunner::class)
class ChatFilesTest {
    /**
     * The controller is kept so that destroyAnswersPendingCalls can destroy the activity mid-call.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * Every helper file lands here; installErrors shows that a file in the sibling folder
     * Downloads2 is refused, so the folder check goes by the whole folder and not a name prefix.
     */
    private val downloads = File(activity.filesDir, "Downloads").apply { mkdirs() }
    private val authority = activity.packageName + ".chatfiles"

    @Before
    fun forgetFileProviderRoots() {
        // FileProvider caches each authority's roots in a static map that outlives a test's data
        // directory.
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cache.get(null) as MutableMap<*, *>).clear()
    }

    private fun download(name: String, bytes: ByteArray) =
        File(downloads, name).apply { writeBytes(bytes) }

    private fun shared(file: File) = FileProvider.getUriForFile(activity, authority, file)

    private fun read(uri: Uri) = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    /**
     * nextStartedActivity removes the intent it returns, so each call yields the next started
     * activity.
     */
    private fun started() = shadowOf(activity).nextStartedActivity

    @Test
    fun answersSdkInt() {
        // The handler answers with a number; 35 is what this test expects under its Robolectric
        // configuration.
        assertEquals(35, activity.send("chat_files", "sdkInt").value)
    }

    @Test
    fun opensKnownTypeDirectly() {
        // The URI belongs to another app and is never read: the type comes from the .pdf
        // extension, the intent carries the URI unchanged, and the answer arrives at once without
        // await.
        val uri = "content://other.app/docs/7"
        val answer = activity.send("chat_files", "open", mapOf("uri" to uri, "name" to "报告.pdf"))
        assertTrue(answer.done)
        assertNull(answer.error)
        val view = started()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse(uri), view.data)
        assertEquals("application/pdf", view.type)
    }

    @Test
    fun copiesOtherFilesBeforeOpening() {
        // The .tnt extension has no known type, so the file is copied into the cache under
        // chat_open/<uuid>/<name> and the app's own URI is opened; the regex's 36 characters fit a
        // UUID's 32 hex digits plus 4 hyphens.
        val source = shared(download("数据.tnt", byteArrayOf(1, 2, 3)))
        val answer = activity.send("chat_files", "open", mapOf("uri" to source.toString(), "name" to "数据.tnt"))
        assertNull(answer.await().error)
        val view = started()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(authority, view.data!!.authority)
        assertTrue(view.data!!.path!!.matches(Regex("/chat_open/[0-9a-f-]{36}/数据.tnt")))
        assertArrayEquals(byteArrayOf(1, 2, 3), read(view.data!!))
    }

    @Test
    fun openErrors() {
        val fileUri = Uri.fromFile(download("a.tnt", byteArrayOf(1))).toString()
        assertEquals("files_unavailable",
            activity.send("chat_files", "open", mapOf("uri" to fileUri, "name" to "a.tnt")).error)
        // An empty source fails during the background copy, so this answer needs await.
        val empty = shared(download("empty.tnt", ByteArray(0))).toString()
        assertEquals("file_prepare_failed",
            activity.send("chat_files", "open", mapOf("uri" to empty, "name" to "e.tnt")).await().error)
        // 1 shl 20 is 1,048,576 bytes, which keeps the first copy running while the second call,
        // sent without await, is answered busy.
        val big = shared(download("big.tnt", ByteArray(1 shl 20))).toString()
        val first = activity.send("chat_files", "open", mapOf("uri" to big, "name" to "big.tnt"))
        assertEquals("busy",
            activity.send("chat_files", "open", mapOf("uri" to big, "name" to "big.tnt")).error)
        assertNull(first.await().error)
        // With checkActivities(true), starting an intent that no activity resolves throws, which
        // the handler reports as no_file_handler.
        shadowOf(activity.application).checkActivities(true)
        val small = shared(download("s.tnt", byteArrayOf(1))).toString()
        assertEquals("no_file_handler",
            activity.send("chat_files", "open", mapOf("uri" to small, "name" to "s.tnt")).await().error)
        // Only the big.tnt copy succeeded, and exactly one folder is left under chat_open, so the
        // failed copies (the empty file and the one without a handler) leave no folder behind.
        assertEquals(1, File(activity.cacheDir, "chat_open").list()!!.size)
    }

    @Test
    fun openNameRules() {
        // Only the part after the last slash or backslash is kept: "a\b/c.txt" becomes "c.txt".
        assertEquals("c.txt", chatFileOpenName("a\\b/c.txt"))
        // Characters such as < > ? and inner whitespace become underscores, and the ends are
        // trimmed, so " x\ty.pdf " becomes "x_y.pdf".
        assertEquals("a_b_c_.txt", chatFileOpenName("a<b>c?.txt"))
        assertEquals("x_y.pdf", chatFileOpenName(" x\ty.pdf "))
        // Names that leave nothing usable, such as "", "." or "..", fall back to the same default
        // name.
        assertEquals("文件", chatFileOpenName(""))
        assertEquals("文件", chatFileOpenName("dir/."))
        assertEquals("文件", chatFileOpenName(".."))
    }

    @Test
    fun existsWhileTheFileIsThere() {
        val file = download("a.bin", byteArrayOf(1))
        val uri = mapOf("uri" to shared(file).toString())
        assertEquals(true, activity.send("chat_files", "exists", uri).value)
        file.delete()
        // After the file is deleted the same URI answers false, so exists checks the file on each
        // call.
        assertEquals(false, activity.send("chat_files", "exists", uri).value)
    }

    @Test
    fun savesIntoDownloads() {
        val file = download("x", byteArrayOf(4, 5, 6))
        // Only the last part of "d/..." is kept as the display name, and the answer's value is the
        // new MediaStore URI as a string.
        val answer = activity.send("chat_files", "save", mapOf("path" to file.path, "name" to "d/报告.txt")).await()
        val target = Uri.parse(answer.value as String)
        assertArrayEquals(byteArrayOf(4, 5, 6), read(target))
        activity.contentResolver.query(target, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("报告.txt", it.getString(it.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)))
            // trimEnd lets the check pass whether or not the stored relative path ends in a slash.
            assertEquals("Download/织语星环",
                it.getString(it.getColumnIndexOrThrow(MediaStore.Downloads.RELATIVE_PATH)).trimEnd('/'))
        }
        // A directory path is refused at once as files_unavailable, without background work.
        assertEquals("files_unavailable",
            activity.send("chat_files", "save", mapOf("path" to downloads.path, "name" to "a")).error)
    }

    /**
     * The count of 1 holds because each calling test saves exactly one item into that collection;
     * the bytes read back through the row's ID must equal the source file.
     */
    private fun assertSavedToGallery(file: File, video: Boolean, collection: Uri) {
        val answer = activity.send("chat_files", "saveMedia", mapOf("path" to file.path, "video" to video))
        assertTrue(answer.await().done)
        assertNull(answer.error)
        activity.contentResolver.query(collection, arrayOf(MediaStore.MediaColumns._ID), null, null, null)!!.use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertArrayEquals(file.readBytes(), read(ContentUris.withAppendedId(collection, it.getLong(0))))
        }
    }

    @Test
    fun savesImageToGallery() {
        val image = File(activity.cacheDir, "a.png")
        image.outputStream().use {
            // A real 4×3 PNG is encoded so that the saved file is a valid image whose bytes can be
            // compared.
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        assertSavedToGallery(image, false, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
    }

    @Test
    fun savesVideoToGallery() {
        val video = download("v.mp4", ByteArray(64) { 1 })
        // Robolectric's retriever cannot read the 64 bytes; registering a duration of 2500 makes
        // the file pass as a video, while saveMediaErrors shows that an .mp4 without it fails.
        ShadowMediaMetadataRetriever.addMetadata(video.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2500")
        assertSavedToGallery(video, true, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
    }

    @Test
    fun saveMediaErrors() {
        val empty = download("e.jpg", ByteArray(0))
        // An empty file and a missing path are both refused at once as invalid_media; a one-byte
        // .mp4 passes that check and only fails in the background, so it needs await.
        assertEquals("invalid_media",
            activity.send("chat_files", "saveMedia", mapOf("path" to empty.path)).error)
        assertEquals("invalid_media",
            activity.send("chat_files", "saveMedia", mapOf("path" to empty.path + "x")).error)
        val notVideo = download("n.mp4", byteArrayOf(1))
        assertEquals("save_media_failed",
            activity.send("chat_files", "saveMedia", mapOf("path" to notVideo.path, "video" to true)).await().error)
    }

    /**
     * Each call writes a fresh one-byte app.apk unless a path is given.
     */
    private fun installApk(path: String = download("app.apk", byteArrayOf(9)).path) =
        activity.send("chat_files", "installApk", mapOf("path" to path))

    /** Presses the install dialog's continue button and returns the setting it opens. */
    private fun continueToSetting(): Intent {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work that the click posted.
        shadowOf(Looper.getMainLooper()).idle()
        val forResult = shadowOf(activity).nextStartedActivityForResult
        // The settings screen must be started for a result with request code 7343, the code that
        // receiveResult later hands back through MainActivity.onActivityResult.
        assertEquals(7343, forResult.requestCode)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, forResult.intent.action)
        return forResult.intent
    }

    @Test
    fun installsApkOnceAllowed() {
        val answer = installApk()
        val setting = continueToSetting()
        // Grants the install permission before the settings screen returns, as the user would do
        // there.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(activity).receiveResult(setting, Activity.RESULT_OK, null)
        assertTrue(answer.done)
        assertNull(answer.error)
        // The installer intent carries the APK through the FileProvider authority, so its bytes
        // can be read back.
        val installer = started()
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals(authority, installer.data!!.authority)
        assertArrayEquals(byteArrayOf(9), read(installer.data!!))
    }

    @Test
    fun installErrors() {
        val refused = installApk()
        // Returning from settings with RESULT_CANCELED and no grant ends the call as
        // apk_install_unavailable.
        shadowOf(activity).receiveResult(continueToSetting(), Activity.RESULT_CANCELED, null)
        assertEquals("apk_install_unavailable", refused.error)

        val cancelled = installApk()
        // While the first dialog is still open, a second install is busy; pressing the negative
        // button then answers the first call apk_install_unavailable.
        assertEquals("busy", installApk().error)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("apk_install_unavailable", cancelled.error)

        val sibling = File(activity.filesDir, "Downloads2/app.apk")
        sibling.parentFile!!.mkdirs()
        sibling.writeBytes(byteArrayOf(9))
        // Both the file outside Downloads and the file without an .apk extension are refused as
        // invalid_apk.
        assertEquals("invalid_apk", installApk(sibling.path).error)
        assertEquals("invalid_apk", installApk(download("app.zip", byteArrayOf(9)).path).error)
    }

    @Test
    fun opensDownloadLocation() {
        // location answers at once and starts a VIEW intent.
        val answer = activity.send("chat_files", "location")
        assertTrue(answer.done)
        assertNull(answer.error)
        assertEquals(Intent.ACTION_VIEW, started().action)
    }

    @Test
    fun destroyAnswersPendingCalls() {
        // One install waiting on its dialog and one open still copying are both pending when the
        // activity is destroyed.
        val install = installApk()
        val source = shared(download("a.tnt", byteArrayOf(1))).toString()
        val open = activity.send("chat_files", "open", mapOf("uri" to source, "name" to "a.tnt"))
        controller.destroy()
        assertEquals("apk_install_unavailable", install.error)
        // Without await, open is already answered with no error right after destroy, so disposal
        // finishes or answers it before returning.
        assertTrue(open.done)
        assertNull(open.error)
    }
}
