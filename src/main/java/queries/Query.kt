/*
 * A Mapper whose kind 4 reads every transport context from the store's database; other kinds map
 * to null.
 */
package queries

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import events.EventContext
import scheduling.Priority
import store.EventStore
import store.Mapper

class Query(val kind: Int) : Mapper {
    override fun apply(request: Any?): Any? = when (kind) {
        // tryWithCursor closes the cursor after the rows are read, even if reading throws.
        4 -> EventStore.tryWithCursor(
            (request as SQLiteDatabase).rawQuery("SELECT backend_name, priority FROM transport_contexts", null)
        ) {
            val cursor = it as Cursor
            val contexts = ArrayList<EventContext>()
            while (cursor.moveToNext()) {
                // The stored priority is used as the enum position, so a row ("b", 1) becomes
                // EventContext("b", HIGHEST).
                contexts.add(EventContext(cursor.getString(0), Priority.values()[cursor.getInt(1)]))
            }
            contexts
        }
        else -> null
    }
}
