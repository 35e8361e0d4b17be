/*
 * Holds one URL string, set by resolving a link against a base; "/@alice/post/XYZ" against a share
 * URL keeps that URL's scheme and host.
 */
package unnamed

import okhttp3.HttpUrl

/** Resolves a link, such as a Location header, against the URL that was requested. */
class HttpUrlBuilder {
    var url: String = ""
        private set

    fun parse(link: String, base: HttpUrl) {
        url = base.resolve(link)?.toString() ?: throw IllegalArgumentException("Cannot resolve " + link + " against " + base)
    }

    fun build(): HttpUrlBuilder = this
}
