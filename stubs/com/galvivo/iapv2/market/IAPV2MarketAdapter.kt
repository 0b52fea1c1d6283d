// Stands in for the billing market behind IAPV2Adapter: a plain stand-in, no billing service is called.
package com.galvivo.iapv2.market

import android.os.Handler
import android.os.Looper
import com.galvivo.IAP
import com.galvivo.ResultAPI
import com.galvivo.iapv2.IAPV2Adapter
import org.json.JSONException

/**
 * Stand-in for the billing market behind IAPV2Adapter (billing services are not rebuilt here).
 * It holds shops (their JSON, by location code), a balance and receipts. A purchase is unpaid
 * unless a test's own call to markPaid has paid that product; nothing else pays.
 * Answers come on the main looper, as a market's would.
 */
class IAPV2MarketAdapter : IAPV2Adapter() {
    companion object {
        private val market = IAP.IAPType.GOOGLE_PLAYSTORE
        private val shops = HashMap<String, String>()
        private val paid = HashMap<String, Int>()
        private val receipts = ArrayList<IAP.IAPReceipt>()
        private var selected: IAP.IAPType? = null
        var balance = 0

        fun setShop(locationCode: String, shopJson: String) { shops[locationCode] = shopJson }

        /** Pays for one purchase of gamePid. */
        fun markPaid(gamePid: String) { paid[gamePid] = (paid[gamePid] ?: 0) + 1 }

        fun reset() {
            shops.clear(); paid.clear(); receipts.clear(); selected = null; balance = 0
        }
    }

    private fun answer(block: () -> Unit) { Handler(Looper.getMainLooper()).post(block) }

    override fun initialize(listener: IAP.IAPMarketInfoListener) {
        answer { listener.onIAPMarketInfo(ResultAPI(), arrayListOf(market)) }
    }

    override fun getShopInfo(locationCode: String, listener: IAP.IAPShopInfoListener) {
        val json = shops[locationCode] ?: return answer {
            listener.onIAPShopInfo(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPInvalidParam,
                "unknown location code: $locationCode"), null, balance)
        }
        val shop = try { IAP.IAPShop(json) } catch (e: JSONException) {
            return answer {
                listener.onIAPShopInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPInvalidShopData, "$e"), null, balance)
            }
        }
        answer { listener.onIAPShopInfo(ResultAPI(), shop, balance) }
    }

    private fun product(gamePid: String): IAP.IAPProduct? = shops.values.asSequence()
        .mapNotNull { try { IAP.IAPShop(it).productList } catch (e: JSONException) { null } }
        .flatten().firstOrNull { it.gamePid == gamePid }

    override fun purchase(gamePid: String, additionalInfo: String?, listener: IAP.IAPPurchaseReceiptListener) {
        val product = product(gamePid) ?: return answer {
            listener.onIAPPurchaseReceipt(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPInvalidParam,
                "unknown product: $gamePid"), null)
        }
        val count = paid[gamePid] ?: 0
        if (count == 0) return answer {
            listener.onIAPPurchaseReceipt(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPNotPaid, "not paid: $gamePid"), null)
        }
        if (count == 1) paid.remove(gamePid) else paid[gamePid] = count - 1
        val receipt = IAP.IAPReceipt(product, "standin-${receipts.size + 1}", additionalInfo)
        receipts.add(receipt)
        answer { listener.onIAPPurchaseReceipt(ResultAPI(), receipt) }
    }

    override fun restoreReceipt(listener: IAP.IAPRestoreReceiptListener) {
        val list = ArrayList(receipts)
        answer { listener.onIAPRestoreReceipt(ResultAPI(), list) }
    }

    override fun showMarketSelection(listener: IAP.IAPMarketInfoListener) {
        selected = market
        answer { listener.onIAPMarketInfo(ResultAPI(), arrayListOf(market)) }
    }

    override fun getBalanceInfo(listener: IAP.IAPBalanceInfoListener) {
        answer { listener.onIAPBalance(ResultAPI(), balance) }
    }

    override fun showCharge(listener: IAP.IAPBalanceInfoListener) = getBalanceInfo(listener)

    override fun getSelectedMarket(): Int = selected?.value ?: 0
}
