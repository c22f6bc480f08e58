/*
 * A household member who can join a viewing setup.
 */
package app.evnolin.mixflix.domain

data class Viewer(val id: String, val name: String)
