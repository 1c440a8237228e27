package uz.tomoshow.tv.data

/**
 * Pairs one video with its order and an optional duration override.
 */
data class PlaylistItemDto(
    val order: Int,
    val duration_override_seconds: Int?,
    val video: VideoDto,
)
