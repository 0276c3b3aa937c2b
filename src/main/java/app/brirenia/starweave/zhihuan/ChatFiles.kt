/*
 * Serves a Flutter method channel for chat files: it opens content URIs in outside viewers,
 * installs APKs from the app's Downloads folder, saves files to the public Download folder, saves
 * images and videos to the gallery, and shows the download folder. The open, install and save
 * flows each keep their pending MethodChannel.Result in a field. That field is the busy flag that
 * turns away a second request of the same kind, and the finishing methods clear it before replying
 * so each Result is answered once. Copies run on background threads and reply through
 * runOnUiThread. The host activity must forward onActivityResult and call dispose.
 */
package app.brirenia.starweave.zhihuan

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.Settings
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.UUID

internal class ChatFiles(private val activity: Activity) {
    /**
     * Request codes that onActivityResult uses to tell a save-picker result from a return from the
     * install-permission settings screen.
     */
    private val saveRequest = 7342
    private val installPermissionRequest = 7343
    /**
     * Save-flow state: set together by the "save" call and cleared together by finish or fail; the
     * picker path reads source after the activity result arrives.
     */
    private var pending: MethodChannel.Result? = null
    private var source: File? = null
    /**
     * Non-null while a copy-then-open is in flight; it is the busy flag and also the identity that
     * a finished background copy checks before replying.
     */
    private var openResult: MethodChannel.Result? = null
    /**
     * Install-flow state: the result, the FileProvider URI and any permission dialog all live
     * until finishInstall clears them.
     */
    private var installResult: MethodChannel.Result? = null
    private var installUri: Uri? = null
    private var installDialog: AlertDialog? = null

    /**
     * The URI goes into clipData as well as data, so the read grant reaches whichever app takes
     * the intent.
     */
    private fun viewFile(uri: Uri, name: String, mimeType: String) = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, mimeType)
        clipData = ClipData.newRawUri(name, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    /**
     * Takes and clears openResult before replying, so a later open is accepted and a second finish
     * does nothing.
     */
    private fun finishOpen(error: String? = null, code: String = "file_open_failed") {
        val result = openResult
        openResult = null
        if (error == null) result?.success(null) else result?.error(code, error, null)
    }

    private fun launchFileViewer(uri: Uri, name: String) {
        try {
            activity.startActivity(viewFile(uri, name, mime(name)))
        } catch (_: ActivityNotFoundException) {
            activity.startActivity(viewFile(uri, name, "*/*"))
        }
    }

    /**
     * Tries a direct view of the content URI first, and falls back to a private cached copy shared
     * through FileProvider.
     */
    private fun openFile(uri: Uri, requestedName: String, result: MethodChannel.Result) {
        if (openResult != null) {
            result.error("busy", "正在准备打开文件，请稍候", null)
            return
        }
        // A non-content URI throws here; handle then answers files_unavailable, because openResult
        // is not yet this result.
        require(uri.scheme == ContentResolver.SCHEME_CONTENT)
        val name = chatFileOpenName(requestedName)
        // For example, "report.pdf" maps to application/pdf and is tried directly, while an
        // unmapped extension or tn6/nt6/tnt goes to the copy path; if no app claims the type, the
        // copy path follows as well.
        if (mime(name) != "application/octet-stream" &&
            File(name).extension.lowercase(Locale.ROOT) !in setOf("tn6", "nt6", "tnt")) {
            try {
                activity.startActivity(viewFile(uri, name, mime(name)))
                result.success(null)
                return
            } catch (_: ActivityNotFoundException) {}
        }
        // Claimed before the thread starts, so overlapping opens are rejected while the copy runs.
        openResult = result
        Thread {
            val root = File(activity.cacheDir, "chat_open")
            // A UUID directory per open keeps the requested file name unchanged without clashing
            // with other copies.
            val dir = File(root, UUID.randomUUID().toString())
            try {
                // Remove cached copies older than a week
                val cutoff = System.currentTimeMillis() - 7L * 24L * 60L * 60L * 1000L
                // Only directories are pruned, and this runs before this request's own directory
                // exists, so the current copy is never removed.
                root.listFiles()?.forEach { item ->
                    if (item.isDirectory && item.lastModified() < cutoff) item.deleteRecursively()
                }
                // A mkdirs failure throws and takes the catch branch.
                check(dir.mkdirs())
                val output = File(dir, name)
                activity.contentResolver.openInputStream(uri)?.use { input ->
                    output.outputStream().use { out ->
                        input.copyTo(out)
                        // Flushing and syncing puts the bytes on disk before another app is asked
                        // to read them.
                        out.flush()
                        out.fd.sync()
                    }
                } ?: error("Cannot read downloaded file")
                // An empty copy counts as a failure.
                check(output.length() > 0)
                // The authority must match the FileProvider declared for the app, or getUriForFile
                // throws and the catch branch answers.
                val shared = FileProvider.getUriForFile(
                    activity,
                    activity.packageName + ".chatfiles",
                    output,
                )
                // Replies and startActivity happen on the UI thread.
                activity.runOnUiThread { openFileReady(result, dir, shared, name) }
            } catch (_: Exception) {
                // Removes any partial copy.
                dir.deleteRecursively()
                activity.runOnUiThread {
                    // Replies only if this request still owns openResult; dispose may already have
                    // answered it.
                    if (openResult === result) {
                        finishOpen(
                            "无法读取已下载文件，请重新下载后打开",
                            "file_prepare_failed",
                        )
                    }
                }
            }
        }.start()
    }

    private fun openFileReady(
        result: MethodChannel.Result,
        dir: File,
        shared: Uri,
        name: String,
    ) {
        // Skips launching when dispose has taken the request or the activity is going away; the
        // copy is dropped either way, and the error reply goes out only if this request is still
        // pending.
        if (openResult !== result || activity.isFinishing || activity.isDestroyed) {
            dir.deleteRecursively()
            if (openResult === result) finishOpen("请返回聊天后重新打开文件")
            return
        }
        try {
            // On success the copy stays in the cache for the viewer to read; the one-week prune in
            // openFile removes it later.
            launchFileViewer(shared, name)
            finishOpen()
        } catch (_: ActivityNotFoundException) {
            dir.deleteRecursively()
            finishOpen("文件已保存，请安装支持此格式的应用后打开", "no_file_handler")
        } catch (_: Exception) {
            dir.deleteRecursively()
            finishOpen("无法打开或授权应用读取此文件，请重试")
        }
    }

    /**
     * Clears all install state and detaches the cancel listener before dismissing, so the dialog
     * cannot call back in after the reply.
     */
    private fun finishInstall(error: String? = null) {
        val result = installResult
        installResult = null
        installUri = null
        installDialog?.setOnCancelListener(null)
        installDialog?.dismiss()
        installDialog = null
        if (error == null) result?.success(null)
        else result?.error("apk_install_unavailable", error, null)
    }

    /**
     * Reached straight from installApk or after the permission screen returns; a missing URI means
     * the state was already cleared.
     */
    private fun launchInstaller() {
        val uri = installUri
        if (uri == null) {
            finishInstall("安装文件不可用，请重新下载")
            return
        }
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                clipData = ClipData.newRawUri("APK", uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            })
            // Success only means the installer was shown; whether the install goes ahead is not
            // reported.
            finishInstall()
        } catch (_: ActivityNotFoundException) {
            finishInstall("手机未提供可用的应用安装程序")
        } catch (_: Exception) {
            finishInstall("无法打开安装程序，请检查系统的应用安装限制后重试")
        }
    }

    @Throws(IOException::class)
    private fun installApk(path: String, result: MethodChannel.Result) {
        if (installResult != null) {
            result.error("busy", "正在准备安装，请稍候", null)
            return
        }
        // canonicalFile resolves ".." and links so the prefix test compares real paths;
        // "Downloads/../x.apk" resolves outside and is rejected. The trailing separator keeps a
        // sibling folder such as "Downloads2" out.
        val source = File(path).canonicalFile
        val root = File(activity.filesDir, "Downloads").canonicalFile
        if (!source.isFile || !source.extension.equals("apk", true) ||
            !source.path.startsWith(root.path + File.separator)) {
            result.error("invalid_apk", "安装文件不可用，请重新下载", null)
            return
        }
        // The URI and result are stored before any dialog, so both the settings round trip and
        // launchInstaller find them.
        installUri = FileProvider.getUriForFile(
            activity, activity.packageName + ".chatfiles", source)
        installResult = result
        // From API 26 the user must let this app install unknown apps; without that, a dialog
        // explains the settings screen first.
        if (Build.VERSION.SDK_INT >= 26 && !activity.packageManager.canRequestPackageInstalls()) {
            installDialog = AlertDialog.Builder(activity)
                .setTitle("安装应用权限")
                .setMessage("安装聊天中下载的 APK，需要在系统设置中允许织语星环安装未知应用。仅在你点击安装时使用，是否安装仍由你在系统安装页面确认。")
                .setPositiveButton("继续") { _, _ ->
                    try {
                        // The outcome comes back through onActivityResult with
                        // installPermissionRequest.
                        activity.startActivityForResult(Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.packageName),
                        ), installPermissionRequest)
                    } catch (_: Exception) {
                        finishInstall("无法打开安装权限设置，请在系统设置中允许此来源安装应用后重试")
                    }
                }
                .setNegativeButton("取消") { _, _ -> finishInstall("已取消安装") }
                .setOnCancelListener { finishInstall("已取消安装") }
                .create()
                .also { it.show() }
            // The dialog stays open and installResult stays set, so other install calls are
            // refused as busy.
            return
        }
        launchInstaller()
    }

    /**
     * A pending open is answered with success; its background copy then sees it no longer owns
     * openResult and deletes itself. A pending install gets an error. Save state is not touched.
     */
    fun dispose() {
        if (openResult != null) finishOpen()
        if (installResult != null) finishInstall("已取消安装，请重新点击安装应用")
    }

    /**
     * Uses the text after the last dot, lowercased, so "A.TAR.GZ" looks up "gz"; an extension the
     * map does not know gives application/octet-stream.
     */
    private fun mime(name: String) = MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase(Locale.ROOT))
        ?: "application/octet-stream"

    /**
     * Exceptions thrown synchronously inside any branch are sent to whichever flow now owns
     * result.
     */
    fun handle(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "sdkInt" -> result.success(Build.VERSION.SDK_INT)
                "open" -> openFile(
                    Uri.parse(call.argument<String>("uri")),
                    call.argument<String>("name") ?: "文件",
                    result,
                )
                "installApk" -> installApk(call.argument<String>("path").orEmpty(), result)
                "exists" -> {
                    val uri = Uri.parse(call.argument<String>("uri"))
                    val exists = try {
                        // True only when a read descriptor opens; it is closed at once, and a null
                        // descriptor or any exception gives false.
                        activity.contentResolver.openFileDescriptor(uri, "r")?.use { true } ?: false
                    } catch (_: Exception) {
                        false
                    }
                    result.success(exists)
                }
                "save" -> {
                    if (pending != null) {
                        result.error("busy", "正在保存文件", null)
                        return
                    }
                    val file = File(call.argument<String>("path").orEmpty())
                    require(file.isFile)
                    // Taking only the last path segment keeps a name like "a/b.txt" from naming a
                    // subfolder: it becomes "b.txt".
                    val name = File(call.argument<String>("name") ?: "文件").name
                    pending = result
                    source = file
                    // From API 29 the file goes straight into MediaStore under Download, with no
                    // picker; older versions open the system create-document picker and continue
                    // in onActivityResult.
                    if (Build.VERSION.SDK_INT >= 29) Thread {
                        var target: Uri? = null
                        try {
                            val values = ContentValues().apply {
                                put(MediaStore.Downloads.DISPLAY_NAME, name)
                                put(MediaStore.Downloads.MIME_TYPE, mime(name))
                                put(MediaStore.Downloads.RELATIVE_PATH,
                                    Environment.DIRECTORY_DOWNLOADS + "/织语星环")
                                // IS_PENDING 1 hides the entry from other apps until the update
                                // below clears it after the copy.
                                put(MediaStore.Downloads.IS_PENDING, 1)
                            }
                            target = activity.contentResolver.insert(
                                MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                                ?: error("无法创建文件")
                            activity.contentResolver.openOutputStream(target)?.use { out ->
                                file.inputStream().use { it.copyTo(out) }
                            } ?: error("无法写入文件")
                            activity.contentResolver.update(
                                target,
                                ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) },
                                null,
                                null,
                            )
                            val uri = target.toString()
                            activity.runOnUiThread { finish(uri) }
                        } catch (_: Exception) {
                            // Deletes the half-written entry so no empty file is left in
                            // Downloads.
                            target?.let { activity.contentResolver.delete(it, null, null) }
                            activity.runOnUiThread { fail() }
                        }
                    }.start()
                    else activity.startActivityForResult(
                        Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                            addCategory(Intent.CATEGORY_OPENABLE)
                            type = mime(name)
                            putExtra(Intent.EXTRA_TITLE, name)
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                        },
                        saveRequest,
                    )
                }
                "saveMedia" -> saveMedia(call, result)
                "location" -> {
                    // The document URI points at the app's folder under primary Download in the
                    // external-storage provider; if no app opens it, the system downloads screen
                    // is shown. The reply is success either way.
                    val uri = DocumentsContract.buildDocumentUri(
                        "com.android.externalstorage.documents",
                        "primary:Download/织语星环",
                    )
                    try {
                        activity.startActivity(Intent(Intent.ACTION_VIEW).apply {
                            setDataAndType(uri, "vnd.android.document/directory")
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        })
                    } catch (_: Exception) {
                        activity.startActivity(Intent(DownloadManager.ACTION_VIEW_DOWNLOADS))
                    }
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        } catch (_: Exception) {
            // Compares this call's result with each flow's field; if a flow already owns it, that
            // flow's finisher replies and clears its state, and otherwise a generic error is sent.
            when (result) {
                openResult -> finishOpen("无法显示打开方式，请重试")
                installResult -> finishInstall("无法打开安装程序，请重试")
                pending -> fail()
                else -> result.error("files_unavailable", "无法访问文件", null)
            }
        }
    }

    /**
     * No busy field is kept here, so several media saves can run at once; each reply goes to its
     * own result.
     */
    private fun saveMedia(call: MethodCall, result: MethodChannel.Result) {
        val source = File(call.argument<String>("path") ?: "")
        if (!source.isFile || source.length() == 0L) {
            result.error("invalid_media", "图片或视频不存在，请重新打开后重试", null)
            return
        }
        // Below API 29, writing to shared storage needs the storage permission, which is checked
        // here rather than requested.
        if (Build.VERSION.SDK_INT < 29 &&
            activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            result.error("gallery_permission", "请允许保存到相册后重试", null)
            return
        }
        val video = call.argument<Boolean>("video") == true
        Thread {
            var target: Uri? = null
            try {
                val mime: String
                if (video) {
                    val retriever = MediaMetadataRetriever()
                    try {
                        retriever.setDataSource(source.path)
                        // A missing or unparsable duration counts as 0 and fails, so only files
                        // that parse as video with length are saved.
                        require((retriever.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0) > 0)
                        mime = retriever.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_MIMETYPE) ?: "video/mp4"
                    } finally {
                        retriever.release()
                    }
                } else {
                    // Bounds-only decoding reads the header without allocating pixels; a positive
                    // width and height show it is a decodable image.
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFile(source.path, bounds)
                    require(bounds.outWidth > 0 && bounds.outHeight > 0)
                    mime = bounds.outMimeType ?: "image/jpeg"
                }
                // The extension comes from the detected type, for example image/png gives "png";
                // an unknown type falls back to mp4 or jpg.
                val extension = MimeTypeMap.getSingleton()
                    .getExtensionFromMimeType(mime) ?: if (video) "mp4" else "jpg"
                val name = "织语星环_${UUID.randomUUID()}.$extension"
                val directory = if (video) Environment.DIRECTORY_MOVIES
                else Environment.DIRECTORY_PICTURES
                val collection = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    put(MediaStore.MediaColumns.MIME_TYPE, mime)
                    // API 29+ places the file through RELATIVE_PATH and a pending flag; older
                    // versions give a DATA path inside a folder created here.
                    if (Build.VERSION.SDK_INT >= 29) {
                        put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/织语星环")
                        put(MediaStore.MediaColumns.IS_PENDING, 1)
                    } else {
                        @Suppress("DEPRECATION")
                        val folder = File(Environment.getExternalStoragePublicDirectory(directory), "织语星环")
                        require(folder.isDirectory || folder.mkdirs())
                        @Suppress("DEPRECATION")
                        put(MediaStore.MediaColumns.DATA, File(folder, name).path)
                    }
                }
                target = activity.contentResolver.insert(collection, values) ?: error("无法创建相册文件")
                activity.contentResolver.openOutputStream(target)?.use { output ->
                    source.inputStream().use { input ->
                        require(input.copyTo(output) == source.length())
                    }
                } ?: error("无法保存")
                if (Build.VERSION.SDK_INT >= 29) activity.contentResolver.update(
                    target, ContentValues().apply {
                        put(MediaStore.MediaColumns.IS_PENDING, 0)
                    }, null, null)
                activity.runOnUiThread { result.success(null) }
            } catch (_: Exception) {
                // A cleanup failure is swallowed so the error reply still goes out.
                target?.let {
                    try { activity.contentResolver.delete(it, null, null) }
                    catch (_: Exception) {}
                }
                activity.runOnUiThread {
                    result.error("save_media_failed", "保存失败，请检查媒体文件和手机存储空间后重试", null)
                }
            }
        }.start()
    }

    /**
     * Returns true for both of this class's request codes, even when nothing is pending, and false
     * for others so the host can handle them.
     */
    fun onActivityResult(request: Int, code: Int, data: Intent?): Boolean {
        if (request == installPermissionRequest) {
            if (installResult != null) {
                // Checks the grant itself instead of the result code, since the settings screen
                // reports no decision.
                if (Build.VERSION.SDK_INT >= 26 &&
                    !activity.packageManager.canRequestPackageInstalls()) {
                    finishInstall("未允许此来源安装应用；允许后可重新点击安装应用")
                } else {
                    launchInstaller()
                }
            }
            return true
        }
        if (request != saveRequest) return false
        val target = data?.data
        // A cancelled picker or a missing URI completes the save with null rather than an error.
        if (code != Activity.RESULT_OK || target == null) {
            finish(null)
            return true
        }
        try {
            // Keeps only the read and write bits of the returned flags; a failed grant is ignored
            // because the copy below uses the URI right away.
            activity.contentResolver.takePersistableUriPermission(
                target,
                data!!.flags and
                    (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION),
            )
        } catch (_: Exception) {}
        Thread {
            try {
                activity.contentResolver.openOutputStream(target)?.use { out ->
                    source!!.inputStream().use { it.copyTo(out) }
                } ?: error("无法写入")
                activity.runOnUiThread { finish(target.toString()) }
            } catch (_: Exception) {
                activity.runOnUiThread { fail() }
            }
        }.start()
        return true
    }

    /**
     * Clears both save fields before replying so the next save is accepted; finish and fail differ
     * only in their reply.
     */
    private fun finish(uri: String?) {
        val result = pending
        pending = null
        source = null
        result?.success(uri)
    }

    private fun fail() {
        val result = pending
        pending = null
        source = null
        result?.error("save_failed", "保存失败，请检查存储空间", null)
    }
}
