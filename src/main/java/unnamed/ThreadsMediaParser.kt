/*
 * Turns a Threads link into a list of downloadable videos. fetchMedia first follows share-link
 * redirects by hand through the non-redirecting client and takes a post code from the final URL.
 * It then fetches the page with a desktop browser user agent, and retries with a crawler user
 * agent if no media were found. parseHtml reads meta tags and JSON script blocks, finds the post
 * object through findPostByCode or ThreadItemsFinder, and walks its media through getMediaObjects.
 * fetchMedia then stamps code, timestamp, original url and a fallback error onto the ParseResult
 * that parseHtml built.
 */
package unnamed

import com.video.downloader.VideoDownloaderApplication
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.regex.Pattern

class ThreadsMediaParser : AbstractMediaParser() {

    /**
     * fetchHtml copies every entry except User-Agent onto each page request, replacing same-named
     * headers it set earlier, so the caller's user agent always wins.
     */
    private val headers: Map<String, String> = DEFAULT_HEADERS
    private val baseClient by lazy {
        OkHttpClient()
    }

    // Share links are resolved by reading the Location header, so redirects are not followed here
    private val client by lazy {
        // newBuilder derives this client from baseClient, so both share OkHttp's connection pool
        // and dispatcher while only this one refuses to follow redirects.
        baseClient.newBuilder()
            .followRedirects(false)
            .build()
    }

    /**
     * Returns a fresh empty map each call, unrelated to the headers field used by fetchHtml.
     */
    override fun newHeaders(): Map<String, String> {
        return HashMap()
    }

    override fun setDebug(debug: Boolean) {
    }

    override fun getSiteName(): String {
        return "threads"
    }

    override fun isSupportedUrl(url: String): Boolean {
        return ThreadsUrls.isThreadsUrl(url)
    }

    /**
     * Never throws: every failure ends as a ParseResult with an error string. The returned url is
     * always the caller's input, even when redirects changed the URL that was fetched.
     */
    override suspend fun fetchMedia(url: String): Any? {
        var currentUrl = url
        if (ThreadsUrls.sharePattern.matcher(currentUrl).find()) {
            // At most five redirect hops. If the fifth hop still lands on a share link, currentUrl
            // stays a share URL and the post code below becomes empty.
            for (i in 0 until 5) {
                try {
                    val requestBuilder = Request.Builder()
                    requestBuilder.url(currentUrl)
                    requestBuilder.method("GET", null)
                    requestBuilder.header(
                        "User-Agent",
                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/93.0.4577.82 Safari/537.36 Edg/93.0.961.52"
                    )
                    requestBuilder.header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                    requestBuilder.header("sec-fetch-dest", "document")
                    requestBuilder.header("sec-fetch-site", "none")
                    requestBuilder.header("sec-fetch-mode", "navigate")
                    requestBuilder.header("sec-fetch-user", "?1")
                    requestBuilder.header("Upgrade-Insecure-Requests", "1")
                    val request = requestBuilder.build()
                    client.newCall(request).execute().use { resp ->
                        val loc = resp.header("Location")
                        if (!loc.isNullOrEmpty()) {
                            // A relative Location is parsed against the URL of this request. If
                            // HttpUrlBuilder rejects it with IllegalArgumentException, the raw
                            // header value is used as the next URL.
                            val base = resp.request.url
                            val urlBuilder: HttpUrlBuilder? = try {
                                HttpUrlBuilder().apply { parse(loc, base) }
                            } catch (e: IllegalArgumentException) {
                                null
                            }
                            val resolved: String = urlBuilder?.build()?.url ?: loc
                            LogHolder.logMain("ThreadsMediaParser resolved share " + currentUrl + " -> " + resolved)
                            // Stops as soon as a hop leaves the share pattern; otherwise the loop
                            // requests the new share URL.
                            if (!ThreadsUrls.sharePattern.matcher(resolved).find()) {
                                currentUrl = resolved
                                break
                            }
                            currentUrl = resolved
                        } else {
                            // A response without Location ends resolution, keeping the last share
                            // URL reached.
                            LogHolder.logMain("ThreadsMediaParser share resolve no Location for " + currentUrl + " code=" + resp.code)
                            break
                        }
                    }
                } catch (t: Throwable) {
                    // Any failure, network or otherwise, ends resolution with whatever URL was
                    // reached so far.
                    LogHolder.logMain("ThreadsMediaParser resolve share failed for " + url + " : " + t)
                    break
                }
            }
        }
        // Uses the text ThreadsUrls.extractAfter gives after "/post/", else after "/t/", else
        // empty. An empty code makes parseHtml accept the first thread post it finds.
        val postCode =
            if (ThreadsUrls.isThreadsUrl(currentUrl) && !ThreadsUrls.sharePattern.matcher(currentUrl).find()) {
                ThreadsUrls.extractAfter(currentUrl, "/post/")
                    ?: ThreadsUrls.extractAfter(currentUrl, "/t/")
                    ?: ""
            } else {
                ""
            }
        return try {
            val userAgent =
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/93.0.4577.82 Safari/537.36 Edg/93.0.961.52"
            var html = fetchHtml(currentUrl, userAgent)
            // An empty body skips parsing with error "body_empty", but still reaches the crawler
            // retry below because it has no items.
            var parsed = if (html.isEmpty()) {
                ParseResult(
                    null, url, 0, emptyList(), "body_empty", System.currentTimeMillis()
                )
            } else {
                parseHtml(postCode, html)
            }
            // If the retry body is empty, the first result and its error are kept.
            if (parsed.items.isEmpty()) {
                LogHolder.logMain("ThreadsMediaParser empty media with default UA, retrying crawler UA for " + postCode)
                val crawlerUserAgent = "Mozilla/5.0 (compatible; Googlebot/2.1; +http://www.google.com/bot.html)"
                html = fetchHtml(currentUrl, crawlerUserAgent)
                if (html.isNotEmpty()) {
                    parsed = parseHtml(postCode, html)
                }
            }
            // Overrides the 1 set by parseHtml and the null url it leaves.
            parsed.code = 0
            parsed.timestamp = System.currentTimeMillis()
            parsed.url = url
            // html is the last body fetched, so after a retry the login check looks at the crawler
            // response. An error set earlier, such as "body_empty", is never replaced.
            if (parsed.items.isEmpty()) {
                if (parsed.error.isNullOrEmpty()) {
                    parsed.error = if (html.contains("Threads &#x2022; Log in") ||
                        html.contains("Threads \u2022 Log in")
                    ) "login_required" else "no_media_found"
                }
            }
            parsed
        } catch (th: Throwable) {
            LogHolder.logMain("ThreadsMediaParser download " + url + " onResponse error : " + th)
            ParseResult(
                null, url, 0, emptyList(), "request_response_error", System.currentTimeMillis()
            )
        }
    }

    override fun reset() {
    }

    /**
     * Runs a blocking GET on baseClient, which follows redirects. The HTTP status is only logged,
     * so an error page body is returned and parsed like any other.
     */
    private fun fetchHtml(url: String, userAgent: String): String {
        val requestBuilder = Request.Builder()
        requestBuilder.url(url)
        requestBuilder.header("User-Agent", userAgent)
        requestBuilder.header(
            "Accept",
            "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,*/*;q=0.8"
        )
        requestBuilder.header("cache-control", "max-age=0")
        requestBuilder.header("accept-language", "en")
        requestBuilder.header("sec-fetch-dest", "document")
        requestBuilder.header("sec-fetch-site", "none")
        requestBuilder.header("sec-fetch-mode", "navigate")
        requestBuilder.header("sec-fetch-user", "?1")
        requestBuilder.header("TE", "trailers")
        requestBuilder.header("Upgrade-Insecure-Requests", "1")
        requestBuilder.header("referer", "https://www.threads.com/")
        // header() replaces any value already set for the same name. Skipping User-Agent keeps the
        // userAgent argument.
        headers.forEach { (key, value) ->
            if ("User-Agent" != key) {
                requestBuilder.header(key, value)
            }
        }
        val request = requestBuilder.build()
        val response = baseClient.newCall(request).execute()
        val body = HtmlUtils.readBody(response.body)
        LogHolder.logMain("ThreadsMediaParser fetchHtml ua=" + userAgent.take(40) + " code=" + response.code + " len=" + body.length)
        return body
    }

    companion object {
        /**
         * Header defaults used through the headers field. Their User-Agent entry is never sent by
         * fetchHtml.
         */
        val DEFAULT_HEADERS: Map<String, String> = mapOf(
            "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/93.0.4577.82 Safari/537.36 Edg/93.0.961.52",
            "Accept" to "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,*/*;q=0.8",
            "cache-control" to "max-age=0",
            "accept-language" to "en",
            "sec-fetch-dest" to "document",
            "sec-fetch-site" to "none",
            "sec-fetch-mode" to "navigate",
            "sec-fetch-user" to "?1",
            "TE" to "trailers",
            "Upgrade-Insecure-Requests" to "1"
        )

        /**
         * Returns (index, JSON) pairs to scan for videos. A non-empty carousel gives each entry
         * that is a JSONObject, keeping its carousel index, so indices can skip gaps and the list
         * is empty if no entry is an object. Otherwise it gives the post itself when it has
         * top-level video_versions, then text_post_app_info.linked_inline_media, and the post
         * itself as a last resort.
         */
        fun getMediaObjects(post: JSONObject): List<Pair<Int, JSONObject>> {
            val carousel = post.optJSONArray("carousel_media")
            if (carousel != null && carousel.length() > 0) {
                val out = ArrayList<Pair<Int, JSONObject>>()
                for (i in 0 until carousel.length()) {
                    val o = carousel.optJSONObject(i)
                    if (o != null) {
                        out.add(Pair(i, o))
                    }
                }
                return out
            }
            val videos = post.optJSONArray("video_versions")
            if (videos != null && videos.length() > 0) {
                return listOf(Pair(0, post))
            }
            val textApp = post.optJSONObject("text_post_app_info")
            val inlineMedia = textApp?.optJSONObject("linked_inline_media")
            return if (inlineMedia != null) listOf(Pair(0, inlineMedia)) else listOf(Pair(0, post))
        }

        /**
         * Depth-first search through nested objects and arrays, returning the first object whose
         * "code" equals postCode and that also has "pk" and "user". Recursion depth follows the
         * JSON nesting.
         */
        fun findPostByCode(node: Any?, postCode: String): JSONObject? {
            if (node is JSONObject) {
                val code = node.optString("code")
                if (postCode == code && node.has("pk") && node.has("user")) {
                    return node
                }
                val it = node.keys()
                while (it.hasNext()) {
                    val key = it.next()
                    val found = findPostByCode(node.opt(key), postCode)
                    if (found != null) return found
                }
            } else if (node is JSONArray) {
                for (i in 0 until node.length()) {
                    val found = findPostByCode(node.opt(i), postCode)
                    if (found != null) return found
                }
            }
            return null
        }

        /**
         * Builds a ParseResult with code 1 and a null url and error. The returned postCode is the
         * one actually used, or empty when no post was found.
         */
        @Throws(JSONException::class)
        fun parseHtml(postCode: String, html: String): ParseResult {
            var postCode = postCode
            val metadata = HtmlUtils.parseMetaTags(html)
            // Meta description and og:image, falling back to twitter:image, serve only as
            // defaults. A caption or image_versions2 in the post replaces them.
            var title = if (metadata.containsKey("description")) HtmlUtils.decodeEntities(
                metadata["description"]!!
            ) else ""
            var image = if (metadata.containsKey("og:image")) HtmlUtils.decodeEntities(
                metadata["og:image"]!!
            ) else if (metadata.containsKey("twitter:image")) HtmlUtils.decodeEntities(
                metadata["twitter:image"]!!
            ) else ""
            val javascriptData = ArrayList<JSONObject>()
            // Matches only tags where the type attribute directly follows "<script" and whose body
            // has no '<' character. Other script blocks are never seen.
            val scriptMatcher =
                Pattern.compile("<script\\s+type=\"application/json\"[^>]*>([^<]*)</script>")
                    .matcher(html)
            while (scriptMatcher.find()) {
                // group() holds the whole match, tags included. For <script
                // type="application/json">{"a":1}</script>, pos is the first '>' and the cut
                // yields {"a":1}.
                var group = scriptMatcher.group()
                val pos = group.indexOf(">")
                if (pos >= 0) {
                    // content between the opening tag and the 9-character "</script>"
                    group = group.substring(pos + 1, group.length - 9)
                }
                // Blocks that are not a JSON object, such as arrays or malformed text, are dropped
                // silently.
                try {
                    javascriptData.add(JSONObject(group))
                } catch (e: Exception) {
                }
            }
            LogHolder.logMain("ThreadsMediaParser javascriptData " + javascriptData.size)

            // Lazy: firstOrNull stops at the first hit, so later blocks are not searched. With a
            // known code, a block that findPostByCode misses still gets its thread items' "post"
            // objects, filtered by the same code.
            var post = javascriptData.asSequence().flatMap { jsonObj ->
                val fromCode = if (postCode.isNotEmpty()) findPostByCode(jsonObj, postCode) else null
                if (fromCode != null) {
                    sequenceOf(fromCode)
                } else {
                    val items = ThreadItemsFinder.find(jsonObj)
                    if (items != null) {
                        (0 until items.length()).asSequence().map { postIdx ->
                            items.optJSONObject(postIdx)
                        }.filterNotNull().mapNotNull { postObj ->
                            postObj.optJSONObject("post")
                        }.filter { threadPost ->
                            postCode.isEmpty() || postCode == threadPost.optString("code")
                        }
                    } else {
                        emptySequence()
                    }
                }
            }.firstOrNull()
            LogHolder.logMain("ThreadsMediaParser findFirstThreadItemsPost " + postCode + ", " + (post != null))

            val items = ArrayList<MediaItem>()
            if (post != null) {
                try {
                    var ownerUsername = ""
                    var ownerName = ""
                    var ownerPic = ""
                    val user = post.optJSONObject("user")
                    if (user != null) {
                        ownerUsername = user.optString("username", "")
                        ownerPic = user.optString("profile_pic_url", "")
                        // ownerName holds the user's "id", or "pk" when "id" is missing, and
                        // becomes part of the uploader and videoId below.
                        ownerName = user.optString("id", user.optString("pk"))
                    }
                    val caption = post.optJSONObject("caption")
                    if (caption != null) {
                        // A caption object without "text" sets the title to an empty string.
                        title = caption.optString("text")
                    }
                    // With no code from the URL, the part of "id" before the first underscore is
                    // used, e.g. "123_456" gives "123"; a post without "id" uses its "pk".
                    if (postCode.isEmpty()) {
                        if (post.has("id")) {
                            val id = post.getString("id")
                            val pos = id.indexOf("_")
                            postCode = if (pos >= 0) id.substring(0, pos) else id
                        } else if (post.has("pk")) {
                            postCode = post.getString("pk")
                        }
                    }
                    val mediaObjects = getMediaObjects(post)
                    val mediaType = post.opt("media_type")
                    val totalMedias = mediaObjects.size
                    val carouselSize = post.optJSONArray("carousel_media")?.length() ?: 0
                    LogHolder.logMain("ThreadsMediaParser media_type=" + mediaType + " mediaObjects=" + totalMedias + " carousel=" + carouselSize)
                    // The first candidate of the post-level image_versions2 becomes the default
                    // thumbnail for every media entry.
                    val imageVersions = post.optJSONObject("image_versions2")
                    if (imageVersions != null) {
                        val candidates = imageVersions.optJSONArray("candidates")
                        if (candidates != null && candidates.length() > 0) {
                            image = candidates.optJSONObject(0).optString("url")
                        }
                    }
                    // Shared across all media and versions, so a URL repeated in two carousel
                    // entries yields one item, credited to the first.
                    val seen = HashSet<String>()
                    for ((mediaIdx, mediaObj) in mediaObjects) {
                        var thumbnail = image
                        val videoImageVersions = mediaObj.optJSONObject("image_versions2")
                        if (videoImageVersions != null) {
                            val candidates = videoImageVersions.optJSONArray("candidates")
                            if (candidates != null && candidates.length() > 0) {
                                thumbnail = candidates.optJSONObject(0).optString("url")
                            }
                        }
                        // Entries without video_versions, such as plain images, contribute no
                        // items, so an image-only post ends as "no_media_found".
                        val videoVersions = mediaObj.optJSONArray("video_versions") ?: continue
                        for (versionIdx in 0 until videoVersions.length()) {
                            val videoObj = videoVersions.optJSONObject(versionIdx) ?: continue
                            val url = videoObj.optString("url")
                            if (url.isEmpty() || seen.contains(url)) {
                                continue
                            }
                            seen.add(url)
                            var mediaMimeType: String? = HtmlUtils.guessMimeType(url)
                            if (mediaMimeType == null || mediaMimeType.isEmpty()) {
                                mediaMimeType = "video/*"
                            }
                            var quality = ""
                            var resolution = ""
                            val width = videoObj.optInt("width", 0)
                            val height = videoObj.optInt("height", 0)
                            var filesize = 0L
                            // With JSON dimensions, width 720 and height 1280 give resolution
                            // "720x1280", and the label comes from qualityLabel(1280). filesize
                            // stays 0 on this path.
                            if (width > 0 && height > 0) {
                                resolution = "" + width + "x" + height
                                quality = HtmlUtils.qualityLabel(height)
                            } else {
                                // No dimensions in the JSON: read them from the media itself
                                try {
                                    VideoDownloaderApplication.instance
                                    MediaEnvironment.getInstance().prepare()
                                    val mediaInfo = MediaInfoFetcher.getMediaInfoFromUrl(url)
                                    filesize = mediaInfo.size
                                    if (mediaInfo.width <= 0 || mediaInfo.height <= 0) {
                                        quality = "HD"
                                        resolution = ""
                                    } else {
                                        resolution = "" + mediaInfo.width + "x" + mediaInfo.height
                                        quality = HtmlUtils.qualityLabel(mediaInfo.height)
                                    }
                                } catch (t: Throwable) {
                                    LogHolder.logMain("ThreadsMediaParser getMediaInfoFromURL enrichment failed for " + url + " : " + t)
                                    quality = "HD"
                                }
                            }
                            // ownerName "42", postCode "ABC", carousel index 1 and first version
                            // give uploader "42@ABC" and videoId "threads#42#ABC#c1#v0". This
                            // stays unique per post because mediaIdx is the carousel index.
                            val uploader = ownerName + "@" + postCode
                            val videoId = "threads#" + ownerName + "#" + postCode + "#c" + mediaIdx + "#v" + versionIdx
                            items.add(
                                MediaItem(
                                    videoId,
                                    ownerUsername,
                                    ownerPic,
                                    title,
                                    "threads",
                                    url,
                                    "",
                                    mediaMimeType,
                                    quality,
                                    resolution,
                                    thumbnail,
                                    filesize,
                                    0L,
                                    0L,
                                    uploader
                                )
                            )
                        }
                    }
                } catch (e2: Exception) {
                    // Items added before the exception are kept and returned.
                    LogHolder.logMain("ThreadsMediaParser error " + e2.message)
                }
            } else {
                // Without a post the code is cleared, so the caller receives an empty code
                // alongside its empty item list.
                postCode = ""
            }
            return ParseResult(postCode, null, 1, items, null, System.currentTimeMillis())
        }
    }
}
