/*
 * Builds a parameterized IN clause and string arguments for the given ids, or null when empty.
 */
package app.elvarix.phonexfer.send

fun bucketSelection(column: String, bucketIds: List<Long>): Pair<String, Array<String>>? {
        if (bucketIds.isEmpty()) return null
        val placeholders = bucketIds.joinToString(",") { "?" }
        return "$column IN ($placeholders)" to
            bucketIds.map { it.toString() }.toTypedArray()
}
