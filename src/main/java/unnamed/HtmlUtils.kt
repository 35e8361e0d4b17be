/*
 * Holds stateless text helpers for fetched pages: regex meta tag extraction, jsoup entity
 * decoding, MIME guessing from a URL's file name, a height-to-label mapping and body reading.
 */
package unnamed

import okhttp3.ResponseBody
import org.jsoup.parser.Parser
import java.net.URLConnection
import java.util.regex.Pattern

object HtmlUtils {
    /**
     * Matches a whole meta tag up to its first '>', in any letter case.
     */
    private val metaPattern = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE)
    /**
     * Only quoted values are captured: group 2 holds a double-quoted value and group 3 a
     * single-quoted one, so unquoted attributes are skipped.
     */
    private val attributePattern = Pattern.compile("([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')")

    /** Each meta tag's name or property, mapped to its content as it stands in the page. */
    fun parseMetaTags(html: String): Map<String, String> {
        val out = HashMap<String, String>()
        val metaMatcher = metaPattern.matcher(html)
        while (metaMatcher.find()) {
            val attributes = HashMap<String, String>()
            val attributeMatcher = attributePattern.matcher(metaMatcher.group())
            while (attributeMatcher.find()) {
                attributes[attributeMatcher.group(1).lowercase()] = attributeMatcher.group(2) ?: attributeMatcher.group(3)
            }
            // Attribute names were lowercased above, and name wins over property; a later tag with
            // the same key replaces an earlier one.
            val key = attributes["name"] ?: attributes["property"]
            val content = attributes["content"]
            if (key != null && content != null) {
                out[key] = content
            }
        }
        return out
    }

    fun decodeEntities(text: String): String {
        return Parser.unescapeEntities(text, true)
    }

    /** The MIME type of the URL's file extension, the query ignored, or null when unknown. */
    fun guessMimeType(url: String): String? {
        val path = url.substringBefore('#').substringBefore('?')
        return URLConnection.getFileNameMap().getContentTypeFor(path.substringAfterLast('/'))
    }

    fun qualityLabel(height: Int): String {
        return when {
            // Thresholds are checked from the top down, so 1920 gives "2K" and 640 gives "SD".
            height >= 2160 -> "4K"
            height >= 1440 -> "2K"
            height >= 1080 -> "FHD"
            height >= 720 -> "HD"
            else -> "SD"
        }
    }

    fun readBody(body: ResponseBody?): String {
        return body?.string() ?: ""
    }
}
