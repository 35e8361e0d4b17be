/*
 * Exercises ThreadsMediaParser end to end against a MockWebServer that the JVM uses as its
 * plain-HTTP proxy, so http links to Threads hosts reach the mock and its request lines carry the
 * absolute URL. Helpers build post JSON and a page embedding it under thread_items. Each test
 * queues responses in the order the parser is expected to request them, or installs a dispatcher,
 * then checks the items, errors and headers.
 */
package unnamed

import com.video.downloader.VideoDownloaderApplication
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.ServerSocket

/** Threads is reached through a MockWebServer that stands as the JVM's HTTP proxy. */
class ThreadsMediaParserTest {
    private val server = MockWebServer()

    @BeforeEach
    fun startProxy() {
        server.start()
        // Only the http.* properties are set, so only http URLs go through the mock; they stay set
        // after shutdown until the next test overwrites the port.
        System.setProperty("http.proxyHost", server.hostName)
        System.setProperty("http.proxyPort", server.port.toString())
    }

    @AfterEach
    fun stopProxy() {
        server.shutdown()
    }

    private fun video(url: String, width: Int = 0, height: Int = 0): JSONObject {
        val video = JSONObject().put("url", url)
        // Width and height are added only when width is positive, so video(url) models a version
        // with no dimensions.
        return if (width > 0) video.put("width", width).put("height", height) else video
    }

    private fun candidates(url: String) = JSONObject().put("candidates", JSONArray().put(JSONObject().put("url", url)))

    /**
     * Every post shares pk "7", id "7_42" and user id "42"; only the code, caption and image vary.
     */
    private fun post(code: String, vararg videos: JSONObject): JSONObject = JSONObject()
        .put("pk", "7").put("id", "7_42").put("code", code)
        .put("user", JSONObject().put("username", "alice").put("id", "42").put("profile_pic_url", "http://cdn/alice.jpg"))
        .put("caption", JSONObject().put("text", "caption of " + code))
        .put("image_versions2", candidates("http://cdn/" + code + ".jpg"))
        .put("video_versions", JSONArray(videos.toList()))

    /**
     * Posts are wrapped as {"post": ...} in data.thread_items inside a JSON script tag; head lets
     * a test add meta tags.
     */
    private fun page(vararg posts: JSONObject, head: String = ""): String {
        val items = JSONArray(posts.map { JSONObject().put("post", it) })
        return "<html><head>" + head + "</head><body><script type=\"application/json\" data-sjs>" +
            JSONObject().put("data", JSONObject().put("thread_items", items)) + "</script></body></html>"
    }

    private fun html(body: String) = MockResponse().setBody(body)

    private fun redirect(location: String) = MockResponse().setResponseCode(302).setHeader("Location", location)

    /**
     * A new parser per call, so no state carries between fetches.
     */
    private fun fetch(url: String) = runBlocking { ThreadsMediaParser().fetchMedia(url) } as ParseResult

    @Test
    fun postLinkGivesOneItemPerDistinctVideoAndCarouselVideosKeepTheirIndices() {
        // The third video repeats the first URL, so two items are expected, in first-seen order.
        server.enqueue(html(page(post("ABC",
            video("http://cdn/a.mp4", 1080, 1920), video("http://cdn/b.mp4", 720, 1280), video("http://cdn/a.mp4", 1080, 1920)))))
        val result = fetch("http://www.threads.com/@alice/post/ABC?xmt=1")
        assertNull(result.error)
        assertEquals(listOf("http://cdn/a.mp4", "http://cdn/b.mp4"), result.items.map { it.url })
        val first = result.items[0]
        assertEquals("threads#42#ABC#c0#v0", first.videoId)
        assertEquals("alice", first.ownerUsername)
        assertEquals("caption of ABC", first.title)
        assertEquals("http://cdn/ABC.jpg", first.thumbnail)
        assertEquals("1080x1920", first.resolution)
        // Height 1920 meets the 1440 threshold, so this expects "2K".
        assertEquals(HtmlUtils.qualityLabel(1920), first.quality)
        assertEquals("video/mp4", first.mimeType)
        assertEquals("42@ABC", first.uploader)

        // Carousel slot 1 has only an image and yields nothing, yet slot 2 keeps index c2; slot 0
        // has no image of its own, so its thumbnail is expected to be the post image.
        val carousel = post("CAR").put("carousel_media", JSONArray()
            .put(JSONObject().put("video_versions", JSONArray().put(video("http://cdn/c0.mp4", 720, 1280))))
            .put(JSONObject().put("image_versions2", candidates("http://cdn/c1.jpg")))
            .put(JSONObject().put("image_versions2", candidates("http://cdn/c2.jpg"))
                .put("video_versions", JSONArray().put(video("http://cdn/c2.mp4", 480, 854)))))
        server.enqueue(html(page(carousel)))
        // A threads.net link with a /t/ path is accepted as well as threads.com with /@user/post/.
        val items = fetch("http://threads.net/t/CAR").items
        assertEquals(listOf("threads#42#CAR#c0#v0", "threads#42#CAR#c2#v0"), items.map { it.videoId })
        assertEquals(listOf("http://cdn/CAR.jpg", "http://cdn/c2.jpg"), items.map { it.thumbnail })
    }

    @Test
    fun shareLinkIsFollowedHopByHopAndThePostCodeComesFromWhereItLeads() {
        // Three responses in order: share/A redirects to share/B by absolute URL, share/B to the
        // post by relative path, and the page holds both posts.
        server.enqueue(redirect("http://www.threads.com/share/B"))
        server.enqueue(redirect("/@alice/post/XYZ"))
        server.enqueue(html(page(post("ABC", video("http://cdn/abc.mp4")), post("XYZ", video("http://cdn/xyz.mp4", 720, 1280)))))
        val result = fetch("http://www.threads.com/share/A")
        // Only XYZ's video is expected, its code coming from the final redirect target, while
        // result.url keeps the link as given.
        assertEquals(listOf("http://cdn/xyz.mp4"), result.items.map { it.url })
        assertEquals("http://www.threads.com/share/A", result.url)
        assertTrue(server.takeRequest().requestLine.contains("/share/A"))
        // Through the proxy the request line carries the full URL, so this also shows the relative
        // Location was resolved against share/B.
        assertTrue(server.takeRequest().requestLine.contains("http://www.threads.com/share/B"))
        assertTrue(server.takeRequest().requestLine.contains("http://www.threads.com/@alice/post/XYZ"))
    }

    @Test
    fun shareLinkStopsAfterFiveHops() {
        // share/N leads to share/N+1 up to share/6, then to post XYZ, the second post of the page.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val hop = request.requestLine.substringAfter("/share/", "").substringBefore(' ')
                return when {
                    hop.isEmpty() -> html(page(post("ABC", video("http://cdn/abc.mp4", 720, 1280)), post("XYZ", video("http://cdn/xyz.mp4", 720, 1280))))
                    hop.toInt() < 6 -> redirect("/share/" + (hop.toInt() + 1))
                    else -> redirect("/@alice/post/XYZ")
                }
            }
        }
        // After five hops the link is still a share link, so no code is known and the first post is taken.
        assertEquals(listOf("http://cdn/abc.mp4"), fetch("http://www.threads.com/share/1").items.map { it.url })
    }

    @Test
    fun pageWithoutMediaForTheBrowserIsFetchedAgainAsTheCrawler() {
        // The first fetch gets a login page whose title writes the bullet as an entity; the second
        // gets the media page.
        server.enqueue(html("<html><head><title>Threads &#x2022; Log in</title></head></html>"))
        server.enqueue(html(page(post("ABC", video("http://cdn/a.mp4", 720, 1280)))))
        val result = fetch("http://www.threads.com/t/ABC")
        assertEquals(listOf("http://cdn/a.mp4"), result.items.map { it.url })
        // Requests are taken in arrival order, so the Edge user agent must come before the
        // Googlebot one.
        assertTrue(server.takeRequest().getHeader("User-Agent")!!.contains("Edg/"))
        assertTrue(server.takeRequest().getHeader("User-Agent")!!.contains("Googlebot"))
    }

    @Test
    fun errorsWhenNeitherFetchGivesMedia() {
        val login = "<html><head><title>Threads \u2022 Log in</title></head></html>"
        val imageOnly = page(post("IMG").apply { remove("video_versions") })
        // Each body is queued twice, once for each fetch, and the cases share one queue in order:
        // a login page, a post with only an image, and an empty body.
        for ((body, error) in listOf(login to "login_required", imageOnly to "no_media_found", "" to "body_empty")) {
            server.enqueue(html(body))
            server.enqueue(html(body))
            val result = fetch("http://www.threads.com/t/IMG")
            assertTrue(result.items.isEmpty())
            assertEquals(error, result.error)
        }
        // Binding port 0 and closing the socket leaves a port with no listener, so the next fetch
        // cannot connect.
        System.setProperty("http.proxyPort", ServerSocket(0).use { it.localPort }.toString())
        assertEquals("request_response_error", fetch("http://www.threads.com/t/IMG").error)
    }

    @Test
    fun videoWithoutDimensionsIsProbedAndAFailedProbeGivesHD() {
        // Sets the application instance as main does, before the parser runs.
        VideoDownloaderApplication.instance = VideoDownloaderApplication()
        // Read relative to the working directory.
        val clip = File("stubs/media/clip.mp4")
        val clipUrl = server.url("/clip.mp4").toString()
        val missingUrl = server.url("/missing.mp4").toString()
        // Direct requests for the two files match by path; the page request comes through the
        // proxy with a full URL and so falls to else.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/clip.mp4" -> MockResponse().setBody(Buffer().write(clip.readBytes()))
                "/missing.mp4" -> MockResponse().setResponseCode(404)
                else -> html(page(post("ABC", video(clipUrl), video(missingUrl))))
            }
        }
        // Destructuring needs at least two items; neither video carries dimensions, so both are
        // expected to be probed.
        val (probed, failed) = fetch("http://www.threads.com/t/ABC").items
        assertEquals("360x640", probed.resolution)
        assertEquals(HtmlUtils.qualityLabel(640), probed.quality)
        assertEquals(clip.length(), probed.filesize)
        // The 404 file cannot be probed, and that item is expected to fall back to HD with an
        // empty resolution.
        assertEquals("HD", failed.quality)
        assertEquals("", failed.resolution)
    }

    @Test
    fun startReportsAnUnsupportedUrlAndGoesOn() {
        server.enqueue(html(page(post("ABC", video("http://cdn/a.mp4", 720, 1280)))))
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // Standard output is captured, and restored in finally even if main throws.
        System.setOut(PrintStream(out, true))
        try {
            VideoDownloaderApplication.main(arrayOf("https://example.com/watch/1", "http://www.threads.com/t/ABC"))
        } finally {
            System.setOut(stdout)
        }
        val lines = out.toString().lines()
        assertEquals("https://example.com/watch/1 : not supported by threads", lines[0])
        // The item part is MediaItem's data-class toString, hence the url= field.
        assertTrue(lines[1].startsWith("http://www.threads.com/t/ABC : ") && lines[1].contains("url=http://cdn/a.mp4"))
    }

    @Test
    fun parseHtmlFindsThePostByCodeElseTheFirstThreadItem() {
        // XYZ has no video_versions; its video sits under text_post_app_info.linked_inline_media.
        val inline = post("XYZ").apply { remove("video_versions") }.put("text_post_app_info", JSONObject()
            .put("linked_inline_media", JSONObject().put("video_versions", JSONArray().put(video("http://cdn/inline.mp4", 720, 1280)))))
        val html = page(post("ABC", video("http://cdn/abc.mp4", 720, 1280)), inline)
        val byCode = ThreadsMediaParser.parseHtml("XYZ", html)
        assertEquals("XYZ", byCode.postCode)
        assertEquals(listOf("http://cdn/inline.mp4"), byCode.items.map { it.url })
        // An empty code takes the first thread item, and postCode is expected to be its pk, "7",
        // not its code.
        val first = ThreadsMediaParser.parseHtml("", html)
        assertEquals("7", first.postCode)
        assertEquals(listOf("http://cdn/abc.mp4"), first.items.map { it.url })
        // With id removed, the pk still gives "7".
        val byPk = ThreadsMediaParser.parseHtml("", page(post("ABC", video("http://cdn/abc.mp4", 720, 1280)).apply { remove("id") }))
        assertEquals("7", byPk.postCode)
        assertEquals(listOf("http://cdn/abc.mp4"), byPk.items.map { it.url })
    }

    @Test
    fun metaTagsFillInTitleAndImageAndAreDecoded() {
        val bare = post("ABC", video("http://cdn/a.mp4", 720, 1280)).apply { remove("caption"); remove("image_versions2") }
        // Covers entities, content written before property, and single-quoted values.
        val head = "<meta name=\"description\" content=\"Tom &amp; Jerry &#x2022; &quot;live&quot;\">" +
            "<meta content='http://cdn/t.jpg?a=1&amp;b=2' property='twitter:image'>"
        val item = ThreadsMediaParser.parseHtml("ABC", page(bare, head = head)).items.single()
        assertEquals("Tom & Jerry \u2022 \"live\"", item.title)
        assertEquals("http://cdn/t.jpg?a=1&b=2", item.thumbnail)
        // With og:image added next to twitter:image, the og:image URL is expected as the
        // thumbnail.
        val withOgImage = head + "<meta property=\"og:image\" content=\"http://cdn/og.jpg\">"
        assertEquals("http://cdn/og.jpg", ThreadsMediaParser.parseHtml("ABC", page(bare, head = withOgImage)).items.single().thumbnail)
    }
}
