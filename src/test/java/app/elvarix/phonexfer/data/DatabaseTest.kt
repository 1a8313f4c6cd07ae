package app.elvarix.phonexfer.data

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.elvarix.phonexfer.PhoneXferApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private val app: PhoneXferApp = ApplicationProvider.getApplicationContext()

    private fun rec(id: Long, added: Long, sha: String? = null) =
        PhotoRecord(id, "content://x/$id", "f$id.jpg", 10, added * 1000, added, sha, "pending", null)

    @Test fun daoQueueRules() = runBlocking {
        val dao = app.db.photos()
        assertTrue(dao.insertIgnore(rec(-123456789L, 300)) > 0)
        assertTrue(dao.insertIgnore(rec(5, 100, "old")) > 0)
        assertTrue(dao.insertIgnore(rec(6, 200)) > 0)
        assertFalse(dao.insertIgnore(rec(-123456789L, 1)) > 0)
        assertFalse(dao.insertIgnore(rec(5, 1)) > 0)
        assertEquals(300L, dao.get(-123456789L)!!.dateAddedSec)
        assertEquals(5L, dao.nextPending()!!.mediaId)
        dao.setStatus(5, "sent", null)
        assertEquals("old", dao.get(5)!!.sha256)
        assertEquals(6L, dao.nextPending()!!.mediaId)
        dao.setStatus(6, "sent", "e", "abc")
        assertEquals("abc", dao.get(6)!!.sha256)
        assertEquals(2, dao.count("sent"))
        dao.setStatus(-123456789L, "deleted", null, null)
        assertNull(dao.nextPending())
    }

    @Test fun migratesVersion1() = runBlocking {
        val file = app.getDatabasePath("phonexfer-migr.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { v1 ->
            v1.execSQL("CREATE TABLE `photos` (`mediaId` INTEGER NOT NULL, `uri` TEXT NOT NULL, `displayName` TEXT NOT NULL, " +
                "`size` INTEGER NOT NULL, `dateTakenMs` INTEGER NOT NULL, `dateAddedSec` INTEGER NOT NULL, `sha256` TEXT, " +
                "`status` TEXT NOT NULL, `lastError` TEXT, PRIMARY KEY(`mediaId`))")
            v1.execSQL("INSERT INTO photos VALUES (?,?,?,?,?,?,?,?,?)", arrayOf<Any?>(7, "content://x/7", "a.jpg", 10, 1000, 1, "h", "sent", null))
            v1.version = 1
        }
        val db = Room.databaseBuilder(app, AppDatabase::class.java, "phonexfer-migr.db")
            .addMigrations(AppDatabase.MIGRATION_1_2).build()
        try {
            val row = db.photos().get(7)!!
            assertEquals(listOf("photo", "", "sent", "h"), listOf(row.kind, row.album, row.status, row.sha256))
        } finally {
            db.close()
        }
    }
}
