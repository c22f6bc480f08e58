/*
 * A keyed year range, where a null bound leaves that end open.
 */
package app.evnolin.mixflix.domain

data class ReleasePeriod(val key: String, val fromYear: Int?, val toYear: Int?)
