package app.elvarix.phonexfer

import android.os.Build

/**
 * Picks the foreground service type by API level; read when starting the service.
 */
object Fgs {
    // Foreground service type: 0x40000000 (special use) on API 34+, otherwise 1 (data sync)
    val TYPE: Int
        get() = if (Build.VERSION.SDK_INT >= 34) 1073741824
        else 1
}
