/*
 * Maps permission flags to a status, checked in order: full grant, then partial grant after a
 * prior request, then no rationale after a prior request.
 */
package app.brirenia.starweave.zhihuan

fun galleryPermissionStatus(
    fullGranted: Boolean,
    selectedGranted: Boolean,
    scopeRequested: Boolean,
    showRationale: Boolean,
): String = when {
    fullGranted -> "granted"
    selectedGranted && scopeRequested -> "limited"
    scopeRequested && !showRationale -> "permanentlyDenied"
    else -> "denied"
}
