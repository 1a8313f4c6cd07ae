package app.elvarix.phonexfer

import android.content.pm.ServiceInfo
import android.os.Build

/**
 * Picks the foreground service type by API level; read when starting the service.
 */
object Fgs {
    // Foreground service type: special use on API 34+, otherwise data sync
    val TYPE: Int
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        else ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
}
