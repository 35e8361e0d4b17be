/*
 * Declares a site parser's contract: headers, a debug switch, a site name, a URL check, an untyped
 * suspending fetch and a reset.
 */
package unnamed

/** The base of a site's media parser: the members that a parser overrides. */
abstract class AbstractMediaParser {

    abstract fun newHeaders(): Map<String, String>

    abstract fun setDebug(debug: Boolean)

    abstract fun getSiteName(): String

    abstract fun isSupportedUrl(url: String): Boolean

    abstract suspend fun fetchMedia(url: String): Any?

    abstract fun reset()
}
