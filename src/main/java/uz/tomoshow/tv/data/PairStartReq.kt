package uz.tomoshow.tv.data

/**
 * mac is the MAC-like id from DeviceIdUtil.macForServer; tv_name is at most 50 characters.
 */
data class PairStartReq(
    val mac: String,
    val tv_name: String,
)
