/*
 * Recognises Threads links over http or https on threads.com or threads.net, with an optional www,
 * and pulls single path segments out of them.
 */
package unnamed

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.util.regex.Pattern

object ThreadsUrls {
    private const val SITE = "^https?://(www\\.)?threads\\.(com|net)"

    /** A share link, which redirects to the post it stands for. */
    val sharePattern: Pattern = Pattern.compile(SITE + "/share/[^/?#]+", Pattern.CASE_INSENSITIVE)

    /**
     * After the host must come /, ?, # or the end, so "threads.netx" fails.
     */
    private val sitePattern: Pattern = Pattern.compile(SITE + "([/?#]|$)", Pattern.CASE_INSENSITIVE)

    fun isThreadsUrl(url: String): Boolean {
        return sitePattern.matcher(url).find()
    }

    /** The path segment after marker, without query or fragment, or null. */
    fun extractAfter(url: String, marker: String): String? {
        val path = url.toHttpUrlOrNull()?.encodedPath ?: return null
        val pos = path.indexOf(marker)
        if (pos < 0) {
            return null
        }
        // Path "/@alice/post/ABC" with marker "/post/" gives "ABC"; an empty segment gives null.
        return path.substring(pos + marker.length).substringBefore('/').ifEmpty { null }
    }
}
