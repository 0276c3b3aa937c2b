/*
 * Reduces a requested name to its last path segment, replaces control and reserved characters with
 * underscores, and substitutes a fixed name for an empty result, '.' or '..'.
 */
package app.brirenia.starweave.zhihuan

fun chatFileOpenName(requestedName: String): String {
    val leaf = requestedName.replace('\\', '/').substringAfterLast('/')
    val sanitized = leaf
        .replace(Regex("[\\x00-\\x1f\\x7f<>:\"|?*]"), "_")
        .trim()
    return sanitized.takeUnless { it.isEmpty() || it == "." || it == ".." } ?: "文件"
}
