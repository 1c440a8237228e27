package uz.tomoshow.tv.data

/**
 * assigned is true when the server already knows this TV; api_token is then set and no code is
 * needed. Otherwise pairing_code is the code to confirm in the Telegram bot.
 */
data class PairStartResp(
    val assigned: Boolean,
    val api_token: String? = null,
    val tv_id: Int,
    val pairing_code: String = "",
)
