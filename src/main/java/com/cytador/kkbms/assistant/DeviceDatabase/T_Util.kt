/*
 * Reads a cursor column by name and returns null when the column is absent (index -1) or when the
 * stored value is SQL NULL, so callers get one nullable result for both cases.
 */
package com.cytador.kkbms.assistant.DeviceDatabase

import android.database.Cursor

fun Cursor.getStringOrNull(columnName: String): String? {
    val index = getColumnIndex(columnName)
    return if (index != -1 && !isNull(index)) getString(index) else null
}

fun Cursor.getIntOrNull(columnName: String): Int? {
    val index = getColumnIndex(columnName)
    // The isNull check keeps a SQL NULL apart from a stored 0.
    return if (index != -1 && !isNull(index)) getInt(index) else null
}

fun Cursor.getLongOrNull(columnName: String): Long? {
    val index = getColumnIndex(columnName)
    return if (index != -1 && !isNull(index)) getLong(index) else null
}

fun Cursor.getDoubleOrNull(columnName: String): Double? {
    val index = getColumnIndex(columnName)
    return if (index != -1 && !isNull(index)) getDouble(index) else null
}
