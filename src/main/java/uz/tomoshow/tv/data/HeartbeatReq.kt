package uz.tomoshow.tv.data

/**
 * Sizes are whole MB; total_storage_mb is null when the storage size could not be read.
 */
data class HeartbeatReq(
    val used_storage_mb: Long,
    val total_storage_mb: Long?,
    val os_info: String,
)
