package com.example.satmid.IPTV

import android.util.JsonReader
import android.util.JsonToken

/**
 * The next JSON value as text, whatever its token: a string or number as written, a boolean as
 * "true" / "false", null as "". An object or array is skipped and gives "".
 */
internal fun readSatmidScalar(reader: JsonReader): String = when (reader.peek()) {
    JsonToken.STRING, JsonToken.NUMBER -> reader.nextString()
    JsonToken.BOOLEAN -> reader.nextBoolean().toString()
    JsonToken.NULL -> {
        reader.nextNull()
        ""
    }
    else -> {
        reader.skipValue()
        ""
    }
}

/**
 * Receiver form of [readSatmidScalar]; the JVM name keeps it apart from the form above.
 */
@JvmName("readSatmidScalarOf")
internal fun JsonReader.readSatmidScalar(): String = readSatmidScalar(this)

/**
 * The trimmed address of an image; blank or the text "null" gives "".
 */
internal fun normalizeImageUrl(url: String): String = url.trim().takeUnless { it.equals("null", ignoreCase = true) }.orEmpty()

/**
 * The first value that is neither blank nor the text "null", trimmed; "" when there is none.
 */
internal fun firstNonBlank(vararg values: String): String =
    values.map(String::trim).firstOrNull { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }.orEmpty()
