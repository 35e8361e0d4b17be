/*
 * Runs the command line: each argument is checked against one Threads parser, and supported links
 * are fetched one at a time, blocking until each finishes, with any error and then every item
 * printed to standard output.
 */
package com.video.downloader

import kotlinx.coroutines.runBlocking
import unnamed.ParseResult
import unnamed.ThreadsMediaParser

/** The program: parses each Threads link on the command line and prints its media, an item a line. */
class VideoDownloaderApplication {
    companion object {
        lateinit var instance: VideoDownloaderApplication

        @JvmStatic
        fun main(args: Array<String>) {
            instance = VideoDownloaderApplication()
            val parser = ThreadsMediaParser()
            for (url in args) {
                if (!parser.isSupportedUrl(url)) {
                    println(url + " : not supported by " + parser.getSiteName())
                    continue
                }
                // fetchMedia is declared to return Any?, so the result is cast, and anything else
                // would throw ClassCastException.
                val result = runBlocking { parser.fetchMedia(url) } as ParseResult
                if (result.error != null) {
                    println(url + " : error " + result.error)
                }
                for (item in result.items) {
                    println(url + " : " + item)
                }
            }
        }
    }
}
