/*
 * Carries one fetch's outcome and the media items it found.
 */
package unnamed

class ParseResult(
    val postCode: String?,
    var url: String?,
    var code: Int,
    val items: List<MediaItem>,
    var error: String?,
    var timestamp: Long
)

/**
 * As a data class its toString lists every field as name=value, which the command line prints.
 */
data class MediaItem(
    val videoId: String,
    val ownerUsername: String,
    val ownerPic: String,
    val title: String,
    val site: String,
    val url: String,
    val audioUrl: String,
    val mimeType: String,
    val quality: String,
    val resolution: String,
    val thumbnail: String,
    val filesize: Long,
    val duration: Long,
    val publishedAt: Long,
    val uploader: String
)
