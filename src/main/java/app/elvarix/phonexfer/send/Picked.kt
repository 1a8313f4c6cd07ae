/*
 * Holds two counts, added and skipped, as an immutable value.
 */
package app.elvarix.phonexfer.send

data class Picked(val added: Int, val skipped: Int)
