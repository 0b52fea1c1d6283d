/*
 * Declares the market operations IAP calls, along with optional activity hooks, and finds the
 * single market implementation by reflection. The lookup runs on the first getInstance() call. A
 * missing class or a failing constructor is logged and yields null, which lazy keeps, so later
 * calls neither retry nor log again.
 */
package com.galvivo.iapv2

import android.app.Activity
import android.content.Intent
import com.galvivo.IAP
import com.galvivo.analytics.logger.LoggerImpl

/**
 * The market adapter that IAP and HiveSdkLifecycle talk to. The library creates the one that is
 * installed (the class named by MARKET_ADAPTER) once; getInstance() is null when none is.
 */
abstract class IAPV2Adapter {
    abstract fun initialize(listener: IAP.IAPMarketInfoListener)
    abstract fun getShopInfo(locationCode: String, listener: IAP.IAPShopInfoListener)
    abstract fun purchase(gamePid: String, additionalInfo: String?, listener: IAP.IAPPurchaseReceiptListener)
    abstract fun restoreReceipt(listener: IAP.IAPRestoreReceiptListener)
    abstract fun showMarketSelection(listener: IAP.IAPMarketInfoListener)
    abstract fun getBalanceInfo(listener: IAP.IAPBalanceInfoListener)
    abstract fun showCharge(listener: IAP.IAPBalanceInfoListener)
    abstract fun getSelectedMarket(): Int

    open fun onResume(activity: Activity) {}
    open fun onPause(activity: Activity) {}
    open fun onDestroy(activity: Activity) {}
    open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}

    companion object {
        const val MARKET_ADAPTER = "com.galvivo.iapv2.market.IAPV2MarketAdapter"

        /**
         * Needs a no-argument constructor, and only reflective failures are caught here.
         */
        private val installed: IAPV2Adapter? by lazy {
            try {
                Class.forName(MARKET_ADAPTER).getDeclaredConstructor().newInstance() as IAPV2Adapter
            } catch (e: ReflectiveOperationException) {
                LoggerImpl.w("[IAPV2Adapter] no market adapter installed: $e")
                null
            }
        }

        @JvmStatic
        fun getInstance(): IAPV2Adapter? = installed
    }
}
