/*
 * Exposes a deprecated in-app purchase facade. The nested types model market codes, shop and
 * product data parsed from JSON, and purchase receipts. Each function except getSelectedMarket
 * logs the call, forwards its arguments and listener to the IAPV2Adapter instance, and logs the
 * return. Results come back through the listener interfaces rather than as return values. When no
 * adapter instance is available, a warning is logged instead and the listener is never invoked
 * from here.
 */
package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.DataModel
import com.galvivo.iapv2.IAPV2Adapter
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Deprecated("4.21.0.0")
object IAP {
    /**
     * The object's simple class name, used as the tag for the call and return logs below.
     */
    val TAG = IAP::class.java.simpleName

    public interface IAPMarketInfoListener {
        fun onIAPMarketInfo(result: ResultAPI, iapTypeList: ArrayList<IAPType>)
    }

    /**
     * Numeric market codes; no entry uses 0, which getSelectedMarket returns when no adapter is
     * present.
     */
    enum class IAPType(val value: Int) {
        APPLE_APPSTORE(1),
        GOOGLE_PLAYSTORE(2),
        HIVE_LEBI(3);

        /**
         * Decimal text of value, e.g. GOOGLE_PLAYSTORE gives "2".
         */
        val stringValue
            get() = value.toString()
    }

    class IAPProduct : DataModel {
        var originalJson: String?
        var gamePid: String
        var marketPid: String
        var currency: String
        var price: Double
        var displayPrice: String

        /**
         * Parses one product object. Null or blank input throws before parsing, and malformed JSON
         * throws from JSONObject, so a constructed product always comes from parsable JSON.
         * Missing string keys become empty strings rather than null, and a missing or non-numeric
         * price becomes 0.0.
         */
        @Throws(JSONException::class)
        constructor( jsonProductInfo: String? ) {
            if ( jsonProductInfo.isNullOrBlank() ) {
                throw JSONException( "jsonProductInfo is null" )
            }

            originalJson = jsonProductInfo

            val jsonObject = JSONObject( jsonProductInfo )
            gamePid = jsonObject.optString("pid")
            marketPid = jsonObject.optString("market_pid")
            currency = jsonObject.optString("currency")
            price = jsonObject.optDouble("price", 0.0)
            displayPrice = jsonObject.optString("display_price")
        }

        override fun toString(): String {
            return StringBuilder().run {
                append( "[IAPProduct]" )
                append( "\n    gamePid: $gamePid" )
                append( "\n    marketPid: $marketPid" )
                append( "\n    currency: $currency" )
                append( "\n    price: $price" )
                append( "\n    displayPrice: $displayPrice" )
                // The trailing newline lets IAPShop.toString stack several products one after
                // another.
                append( "\n" )
                toString()
            }
        }
    }

    /**
     * Describes a shop and its products; it can be built empty, parsed from raw JSON, or filled
     * field by field.
     */
    class IAPShop : DataModel {
        var locationCode: String? = null
        var shopId : Int = 0
        var shopType: String? = null
        @Deprecated("")
        var badgeExist: Boolean = false
        @Deprecated("")
        var badgeImageUrl: String? = null
        var productList: List<IAPProduct>? = null
        var originalJson: String? = null

        constructor()

        /**
         * Parses a shop object. location_code and type fall back to empty strings and shop_id
         * falls back to 0. product_list must hold an array; otherwise createProductList throws and
         * the whole shop fails to build.
         */
        @Throws(JSONException::class)
        constructor( jsonShopInfo: String? ) {
            if ( jsonShopInfo.isNullOrBlank() ) {
                throw JSONException( "jsonShopInfo is null" )
            }

            originalJson = jsonShopInfo

            val jsonObject = JSONObject( jsonShopInfo )
            locationCode = jsonObject.optString("location_code")
            shopId = jsonObject.optInt("shop_id")
            shopType = jsonObject.optString("type")
            // Any nonzero badge counts as present: badge 2 gives true, while an absent key reads
            // as 0 and gives false.
            badgeExist = ( jsonObject.optInt("badge") != 0 )
            badgeImageUrl = jsonObject.optString("badge_img_url")
            productList = createProductList( jsonObject.optJSONArray("product_list") )
        }

        /**
         * Builds products in array order by re-serializing each element and parsing it with the
         * IAPProduct constructor. An empty array gives an empty list. A non-object element or one
         * unparsable product throws and aborts the entire list.
         */
        @Throws(JSONException::class)
        fun createProductList(jsonArray: JSONArray?): List<IAPProduct> {
            if ( jsonArray == null ) {
                throw JSONException( "Invalid shop product list" )
            }

            val list = mutableListOf<IAPProduct>()
            for (i in 0 until jsonArray.length()) {
                list.add( IAPProduct( jsonArray.getJSONObject(i).toString() ) )
            }
            return list
        }

        /**
         * Stores every value as given, without validating or parsing originalJson.
         */
        constructor(
            locationCode: String?,
            shopId: Int,
            shopType: String?,
            badgeExist: Boolean,
            badgeImageUrl: String?,
            originalJson: String?,
            productList: List<IAPProduct>?
        ) {
            this.locationCode = locationCode
            this.shopId = shopId
            this.shopType = shopType
            this.badgeExist = badgeExist
            this.badgeImageUrl = badgeImageUrl
            this.originalJson = originalJson
            this.productList = productList
        }

        override fun toString() : String {
            return StringBuilder().run {
                append( "[IAPShop]" )
                append( "\n    locationCode: $locationCode" )
                append( "\n    shopId: $shopId" )
                append( "\n    shopType: $shopType" )
                append( "\n    badgeExist: $badgeExist" )
                append( "\n    badgeImageUrl: $badgeImageUrl" )
                append( "\n    productList: " )
                // A null list adds nothing after the label; each product starts on a new line and
                // carries its own trailing newline.
                productList?.forEach { product ->
                    append( "\n$product" )
                }
                append( "\n" )
                toString()
            }
        }
    }

    interface IAPShopInfoListener {
        fun onIAPShopInfo(result: ResultAPI, iapShop : IAPShop?, balance: Int)
    }

    /**
     * Pairs a product with its transaction id and the caller's additionalInfo; any part may be
     * null, and toString then prints null for it.
     */
    class IAPReceipt : DataModel {
        var product: IAPProduct? = null
        var iapTransactionId: String? = null
        var additionalInfo: String? = null

        constructor()

        constructor(
            product: IAPProduct?,
            iapTransactionId: String?,
            additionalInfo: String?
        ) {
            this.product = product
            this.iapTransactionId = iapTransactionId
            this.additionalInfo = additionalInfo
        }

        override fun toString() : String {
            return StringBuilder().run {
                append( "[IAPReceipt]" )
                append( "\n    product: $product" )
                append( "\n    iapTransactionId: $iapTransactionId" )
                append( "\n    additionalInfo: $additionalInfo" )
                append( "\n" )
                toString()
            }
        }
    }

    interface IAPPurchaseReceiptListener {
        fun onIAPPurchaseReceipt(result: ResultAPI, iapReceipt: IAPReceipt?)
    }

    interface IAPRestoreReceiptListener {
        fun onIAPRestoreReceipt(result: ResultAPI, receiptList: ArrayList<IAPReceipt>?)
    }

    interface IAPBalanceInfoListener {
        fun onIAPBalance(result: ResultAPI, balance: Int)
    }

    /**
     * Logs the call, forwards the listener to the adapter, and logs the return. The elvis branch
     * runs whenever the chained call yields null, which includes a missing adapter instance.
     */
    fun initialize(listener: IAPMarketInfoListener) {
        val log = String.format( "listener = %s", listener )
        LoggerImpl.apiCalledLog(TAG, log)
        IAPV2Adapter.getInstance()?.initialize(listener)
                ?: kotlin.run { LoggerImpl.w( "[IAP] IAPV2Adapter has not plugin adapter." ) }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun getShopInfo(locationCode : String, listener: IAPShopInfoListener) {
        val log = String.format( "locationCode = %s, listener = %s", locationCode, listener )
        LoggerImpl.apiCalledLog(TAG, log)
        IAPV2Adapter.getInstance()?.getShopInfo(locationCode, listener)
                ?: kotlin.run { LoggerImpl.w( "[IAP] IAPV2Adapter has not plugin adapter." ) }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * A null additionalInfo is logged as an empty string, but the adapter still receives the null
     * itself.
     */
    fun purchase(gamePid : String, additionalInfo : String?, listener: IAPPurchaseReceiptListener) {
        val log = String.format( "pid = %s, additionalInfo = %s, listener = %s", gamePid, additionalInfo
            ?: "", listener )
        LoggerImpl.apiCalledLog(TAG, log)
        IAPV2Adapter.getInstance()?.purchase(gamePid, additionalInfo, listener)
                ?: kotlin.run { LoggerImpl.w( "[IAP] IAPV2Adapter has not plugin adapter." ) }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun restoreReceipt(listener: IAPRestoreReceiptListener) {
        val log = String.format( "listener = %s", listener )
        LoggerImpl.apiCalledLog(TAG, log)
        IAPV2Adapter.getInstance()?.restoreReceipt(listener)
                ?: kotlin.run { LoggerImpl.w( "[IAP] IAPV2Adapter has not plugin adapter." ) }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showMarketSelection(listener: IAPMarketInfoListener) {
        val log = String.format( "listener = %s", listener )
        LoggerImpl.apiCalledLog(TAG, log)
        IAPV2Adapter.getInstance()?.showMarketSelection(listener)
                ?: kotlin.run { LoggerImpl.w( "[IAP] IAPV2Adapter has not plugin adapter." ) }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun getBalanceInfo(listener: IAPBalanceInfoListener) {
        val log = String.format( "listener = %s", listener )
        LoggerImpl.apiCalledLog(TAG, log)
        IAPV2Adapter.getInstance()?.getBalanceInfo(listener)
                ?: kotlin.run { LoggerImpl.w( "[IAP] IAPV2Adapter has not plugin adapter." ) }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showCharge(listener: IAPBalanceInfoListener) {
        val log = String.format( "listener = %s", listener )
        LoggerImpl.apiCalledLog(TAG, log)
        IAPV2Adapter.getInstance()?.showCharge(listener)
                ?: kotlin.run { LoggerImpl.w( "[IAP] IAPV2Adapter has not plugin adapter." ) }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Synchronous and unlogged, unlike the listener-based calls; returns 0 when no adapter
     * instance exists, a code that no IAPType entry uses.
     */
    fun getSelectedMarket(): Int {
        return IAPV2Adapter.getInstance()?.getSelectedMarket() ?: 0
    }
}
