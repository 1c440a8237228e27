package uz.tomoshow.tv.data

/**
 * Describes a playlist with its items; omitted fields become null, version zero and items empty.
 */
data class PlaylistResp(
    val status: String? = null,
    val id: Int? = null,
    val name: String? = null,
    val version: Int = 0,
    val items: List<PlaylistItemDto> = emptyList(),
    val tenant_name: String? = null,
    val subscription_until: String? = null,
)
