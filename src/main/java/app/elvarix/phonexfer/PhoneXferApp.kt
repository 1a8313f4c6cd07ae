/*
 * Builds the preferences wrapper and the Room database once at process start. It publishes itself
 * through a static instance, so any code can reach them, the foreground flag and the live transfer
 * flow.
 */
package app.elvarix.phonexfer

import android.app.Application
import androidx.room.Room
import app.elvarix.phonexfer.data.AppDatabase
import kotlinx.coroutines.flow.MutableStateFlow

class PhoneXferApp : Application() {
    lateinit var prefs: Prefs
        private set
    lateinit var db: AppDatabase
        private set

    /** True while some UI is in the foreground. */
    @Volatile var onScreen: Boolean = false

    /** Live transfer state. */
    val transfer = MutableStateFlow<Transfer?>(null)

    override fun onCreate() {
        super.onCreate()
        // Reading prefs or db before onCreate throws, because they are lateinit.
        instance = this
        prefs = Prefs(this)
        db = Room.databaseBuilder(this, AppDatabase::class.java, "phonexfer.db")
            .addMigrations(AppDatabase.MIGRATION_1_2)
            .build()
    }

    companion object {
        lateinit var instance: PhoneXferApp
            private set
    }
}
