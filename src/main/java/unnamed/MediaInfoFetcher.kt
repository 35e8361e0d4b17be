/*
 * Probes media with ffprobe: MediaEnvironment finds the executable once on the PATH and shares it
 * through one instance, and MediaInfoFetcher runs it as a child process and reads size and
 * dimensions from its JSON; prepare must run before any probe.
 */
package unnamed

import org.json.JSONObject
import java.io.File
import java.io.IOException

/** Where the media tools are: ffprobe, looked up on the PATH. */
class MediaEnvironment private constructor() {
    var ffprobe: String? = null
        private set

    fun prepare() {
        if (ffprobe == null) {
            // An unset PATH counts as empty, so the search ends in IllegalStateException.
            ffprobe = System.getenv("PATH").orEmpty().split(File.pathSeparator)
                .map { File(it, "ffprobe") }
                .firstOrNull { it.canExecute() }?.path
                ?: throw IllegalStateException("ffprobe was not found on the PATH")
        }
    }

    companion object {
        private val instance = MediaEnvironment()

        fun getInstance(): MediaEnvironment {
            return instance
        }
    }
}

class MediaInfo(val size: Long, val width: Int, val height: Int)

/** Reads a media's size and the dimensions of its first video stream with ffprobe. */
object MediaInfoFetcher {
    fun getMediaInfoFromUrl(url: String): MediaInfo {
        val ffprobe = MediaEnvironment.getInstance().ffprobe ?: throw IllegalStateException("MediaEnvironment is not prepared")
        val process = ProcessBuilder(
            ffprobe, "-v", "error", "-print_format", "json",
            "-show_format", "-show_streams", "-select_streams", "v:0", url
        ).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        // Standard output is read to the end before waiting, so a full pipe cannot stall the child
        // while this thread waits.
        val output = process.inputStream.bufferedReader().readText()
        val exitCode = process.waitFor()
        if (exitCode != 0) {
            throw IOException("ffprobe exited with " + exitCode + " for " + url)
        }
        val json = JSONObject(output)
        // Only stream v:0 is selected, so the first entry is the first video stream; missing
        // fields become 0.
        val stream = json.optJSONArray("streams")?.optJSONObject(0)
        return MediaInfo(
            json.optJSONObject("format")?.optLong("size") ?: 0L,
            stream?.optInt("width") ?: 0,
            stream?.optInt("height") ?: 0
        )
    }
}
