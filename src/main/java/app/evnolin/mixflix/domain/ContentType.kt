/*
 * Kinds of content a search targets; names are stored lowercased.
 */
package app.evnolin.mixflix.domain

enum class ContentType { MOVIE, SERIES, EITHER }
