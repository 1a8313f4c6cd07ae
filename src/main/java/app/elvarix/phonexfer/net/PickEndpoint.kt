package app.elvarix.phonexfer.net

/**
 * Walks the distinct candidates in order and returns the first one for which
 * [probe] returns true, or null if none does.
 */
fun pickEndpoint(
    candidates: List<Endpoint>,
    probe: (Endpoint) -> Boolean,
): Endpoint? {
    // Equal endpoints are probed once, and the first passing one in list order wins.
    for (candidate in candidates.distinct()) {
        if (probe(candidate)) return candidate
    }
    return null
}
