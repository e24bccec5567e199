package net.rd.android.membercentric.util

object ToolsKt {
    /**
     * Null, empty or whitespace-only input returns null, not the original string.
     */
    fun capitalize(str: String?): String ?= if(str.isNullOrBlank()) null else str.capitalize()
}
