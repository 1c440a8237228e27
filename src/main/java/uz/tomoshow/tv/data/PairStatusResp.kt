/*
 * Holds a pairing status; tenant, device and token default to null.
 */
package uz.tomoshow.tv.data

data class PairStatusResp(
    val status: String,
    val tenant_id: Int? = null,
    val device_id: Int? = null,
    val api_token: String? = null,
)
