package com.syvefen.readersnotes.ui

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/** When a note changed: the time today, [yesterday], or the date before that. */
fun whenLabel(modified: Long, yesterday: String): String {
    val at = Instant.ofEpochMilli(modified).atZone(ZoneId.systemDefault())
    val today = LocalDate.now(at.zone)
    return when (at.toLocalDate()) {
        today -> at.format(DateTimeFormatter.ofPattern("HH:mm"))
        today.minusDays(1) -> yesterday
        else -> at.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
    }
}
