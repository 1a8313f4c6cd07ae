package app.elvarix.phonexfer.protocol

private val DOTS = Regex("\\.{2,}")

/** Drops control characters, line breaks, path separators and [extra]; no `..` is left. */
private fun String.clean(extra: String = ""): String =
    filterNot {
        it.isISOControl() || it == '/' || it == '\\' || it in extra ||
            it.category == CharCategory.LINE_SEPARATOR || it.category == CharCategory.PARAGRAPH_SEPARATOR
    }.replace(DOTS, ".").trim().trim('.').trim()

/** A phone's name as shown, stored in the peer list and used as its inbox folder. */
fun safeDeviceName(name: String): String = name.clean(",").take(40).trim()

/** A single file name; [default] when nothing usable is left. */
fun String.safeFileName(default: String): String = clean().ifEmpty { default }

/** A single folder name (album). */
fun String.safeAlbumName(): String = clean()
