package uz.tomoshow.tv.data

/**
 * Describes one video file: URL, size, duration, checksum and MIME type.
 */
data class VideoDto(
    val id: Int,
    val title: String,
    val file_url: String,
    val size_bytes: Long,
    val duration_seconds: Int,
    val checksum: String,
    val mime_type: String,
)
