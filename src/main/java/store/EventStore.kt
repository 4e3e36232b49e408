/*
 * SQLite storage for events, transport contexts and dropped-event counts. Work runs as Mapper
 * functions. inTransaction hands a function the database inside a transaction, and tryWithCursor
 * hands it a cursor that is closed afterwards. Reader and Cleaner are such functions: Reader
 * deletes old events and Cleaner clears the dropped counts.
 */
package store

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

fun interface Mapper {
    fun apply(request: Any?): Any?
}

class Settings(val maxAge: Long)

class EventStore(context: Context, val clock: Any?, val settings: Settings) {
    private val helper = object : SQLiteOpenHelper(context, "events.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, timestamp_ms INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, priority INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason INTEGER NOT NULL, events_dropped_count INTEGER NOT NULL)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    /**
     * The first call opens or creates the file and runs onCreate at that point; later calls reuse
     * the open database.
     */
    fun openDatabase(): SQLiteDatabase = helper.writableDatabase

    fun inTransaction(fn: Mapper): Any? {
        val db = openDatabase()
        db.beginTransaction()
        try {
            // The transaction is marked successful only when fn returns, so a throw makes
            // endTransaction roll everything back.
            return fn.apply(db).also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    companion object {
        /**
         * use closes the cursor even when fn throws.
         */
        fun tryWithCursor(cursor: Cursor, fn: Mapper): Any? = cursor.use { fn.apply(it) }
    }
}

/** Deletes the events older than cutoff and returns how many went. */
class Reader(val store: EventStore, val cutoff: Long) : Mapper {
    /**
     * The comparison is strict: with a cutoff of 1000, a row stamped 999 is deleted and one
     * stamped 1000 stays.
     */
    override fun apply(request: Any?): Any? =
        (request as SQLiteDatabase).delete("events", "timestamp_ms < ?", arrayOf(cutoff.toString()))
}

class Cleaner(val store: EventStore, val kind: Int) : Mapper {
    override fun apply(request: Any?): Any? {
        when (kind) {
            // Kind 0 deletes every row of the table; every kind returns null.
            0 -> (request as SQLiteDatabase).delete("log_event_dropped", null, null)
        }
        return null
    }
}

data class Pair(val first: String?, val second: String?)
