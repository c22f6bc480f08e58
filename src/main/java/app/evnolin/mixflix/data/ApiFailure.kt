/*
 * Thrown by TvGateway.request when the server answers outside 200..299; status is the HTTP code.
 */
package app.evnolin.mixflix.data

class ApiFailure(val status: Int) : Exception("HTTP $status")
