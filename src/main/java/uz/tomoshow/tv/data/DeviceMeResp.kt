package uz.tomoshow.tv.data

/**
 * tenant_id is null while the device is not attached to a tenant.
 */
data class DeviceMeResp(
    val device_id: Int,
    val tenant_id: Int? = null,
)
