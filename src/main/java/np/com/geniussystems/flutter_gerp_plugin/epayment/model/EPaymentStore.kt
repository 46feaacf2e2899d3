/*
 * Carries the settings for an e-payment flow: tokens, base URLs, session, reseller, subscriber and
 * product identifiers, bar colours and the V2 API switch, in a Serializable data class.
 */
package np.com.geniussystems.flutter_gerp_plugin.epayment.model

import java.io.Serializable

data class EPaymentStore(
    val token: String,
    val refreshToken: String,
    val baseURL: String,
    val authBaseURL: String,
    val sessionId: Int,
    val resellerId: String,
    val subscriberID: String,
    val serial: String,
    val quantity: String,
    val resourceID: String,
    val subscriptionModel: String,
    val type: String,
    val barColorHex: String,
    val barContentColorHex: String,
    val discountCoupon: String = "",
    val packageForSaleId: String,
    val configId: String,
    val useV2Api: Boolean
): Serializable {
    /**
     * String constants, including the type labels channel, movie, packages and show, and three
     * coupon key names.
     */
    companion object {
        val channel = "channel"
        val movie = "movie"
        val packages = "packages"
        val shows  = "show"
        val discountCoupon = "discountCoupon"
        val packageDiscountCoupon = "packageDiscountCoupon"
        val channelDiscountCoupon = "channelDiscountCoupon"
    }
}
