/*
 * Runs the IAP and Permission entry points under Robolectric against IAPV2MarketAdapter, which
 * setUp seeds with one shop. Each helper registers a listener and hands it to await, which drives
 * the main looper until the callback fires. The tests then check shop lookup, the purchase and
 * restore flow, market and balance reporting, JSON parsing of products and shops, and how
 * requested permissions are grouped into categories.
 */
package com.galvivo

import android.Manifest
import com.galvivo.IAP.IAPProduct
import com.galvivo.IAP.IAPShop
import com.galvivo.Permission.PermissionCategory
import com.galvivo.iapv2.market.IAPV2MarketAdapter
import org.json.JSONException
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class IAPAndPermissionTest {
    /**
     * Contains two products. "gem50" has only a pid, so its other fields fall back to their
     * defaults.
     */
    private val shop = """{"location_code":"main","shop_id":7,"product_list":[
        {"pid":"gem10","market_pid":"m.gem10","currency":"USD","price":0.99,"display_price":"$0.99"},{"pid":"gem50"}]}"""

    /**
     * Collects every callback value, runs the main looper until at least one has arrived, and
     * returns the first. If none arrives, TestSupport.idleUntil fails the test after its 10-second
     * default.
     */
    private fun <T> await(call: ((T) -> Unit) -> Unit): T {
        val got = ArrayList<T>()
        call { got.add(it) }
        TestSupport.idleUntil { got.isNotEmpty() }
        return got[0]
    }

    private fun shopInfo(code: String) = await<Pair<ResultAPI, IAPShop?>> { cb ->
        IAP.getShopInfo(code, object : IAP.IAPShopInfoListener {
            override fun onIAPShopInfo(result: ResultAPI, iapShop: IAPShop?, balance: Int) = cb(result to iapShop)
        })
    }

    private fun buy(pid: String) = await<Pair<ResultAPI, IAP.IAPReceipt?>> { cb ->
        IAP.purchase(pid, "order-1", object : IAP.IAPPurchaseReceiptListener {
            override fun onIAPPurchaseReceipt(result: ResultAPI, iapReceipt: IAP.IAPReceipt?) = cb(result to iapReceipt)
        })
    }

    private fun markets(call: (IAP.IAPMarketInfoListener) -> Unit) = await<List<IAP.IAPType>> { cb ->
        call(object : IAP.IAPMarketInfoListener {
            override fun onIAPMarketInfo(result: ResultAPI, iapTypeList: ArrayList<IAP.IAPType>) = cb(iapTypeList)
        })
    }

    private fun balance(call: (IAP.IAPBalanceInfoListener) -> Unit) = await<Int> { cb ->
        call(object : IAP.IAPBalanceInfoListener { override fun onIAPBalance(result: ResultAPI, balance: Int) = cb(balance) })
    }

    @Before
    fun setUp() {
        // Resetting first means paid marks, the balance and any stored shops from an earlier test
        // do not carry over.
        IAPV2MarketAdapter.reset()
        IAPV2MarketAdapter.setShop("main", shop)
    }

    @Test
    fun shopOfASetCodeAndFailureOfAnUnknownOne() {
        val (result, main) = shopInfo("main")
        assertTrue(result.isSuccess)
        assertEquals(listOf("gem10", "gem50"), main!!.productList!!.map { it.gamePid })
        assertEquals(0.99, main.productList!![0].price, 0.0)
        // An unknown location code is expected to fail with a null shop instead of an empty one.
        val (unknown, none) = shopInfo("other")
        assertFalse(unknown.isSuccess)
        assertNull(none)
    }

    @Test
    fun purchaseIsUnpaidUntilMarkedPaidAndRestoreListsItsReceipt() {
        // Until markPaid is called the market treats the item as unpaid, so the first buy fails
        // with no receipt.
        val (unpaid, noReceipt) = buy("gem50")
        assertFalse(unpaid.isSuccess)
        assertNull(noReceipt)
        IAPV2MarketAdapter.markPaid("gem50")
        val (paid, receipt) = buy("gem50")
        assertTrue(paid.isSuccess)
        assertEquals("gem50", receipt!!.product!!.gamePid)
        assertEquals("order-1", receipt.additionalInfo)
        // The test expects one markPaid to cover only one purchase, so a third buy of the same
        // item fails again.
        assertFalse(buy("gem50").first.isSuccess)
        val restored = await<List<IAP.IAPReceipt>?> { cb ->
            IAP.restoreReceipt(object : IAP.IAPRestoreReceiptListener {
                override fun onIAPRestoreReceipt(result: ResultAPI, receiptList: ArrayList<IAP.IAPReceipt>?) = cb(receiptList)
            })
        }
        // The restore should list exactly the one successful purchase, matched by transaction ID.
        assertEquals(listOf(receipt.iapTransactionId), restored!!.map { it.iapTransactionId })
    }

    @Test
    fun marketsAndBalance() {
        assertEquals(listOf(IAP.IAPType.GOOGLE_PLAYSTORE), markets(IAP::initialize))
        // Before showMarketSelection no market is selected, which reads as 0. Afterwards the only
        // market offered, Google Play, is selected.
        assertEquals(0, IAP.getSelectedMarket())
        markets(IAP::showMarketSelection)
        assertEquals(IAP.IAPType.GOOGLE_PLAYSTORE.value, IAP.getSelectedMarket())
        IAPV2MarketAdapter.balance = 30
        assertEquals(30, balance(IAP::getBalanceInfo))
        assertEquals(30, balance(IAP::showCharge))
    }

    @Test
    fun productAndShopJson() {
        // Null, blank and non-object input must throw. "{}" parses to an empty pid and a price of
        // 0.0.
        for (bad in listOf(null, " ", "[1]")) assertThrows(JSONException::class.java) { IAPProduct(bad) }
        val empty = IAPProduct("{}")
        assertEquals("" to 0.0, empty.gamePid to empty.price)
        for (bad in listOf("", """{"shop_id":1}""", """{"product_list":[1]}"""))
            assertThrows(JSONException::class.java) { IAPShop(bad) }
        // A badge of 2 is expected to mean badgeExist is true, and a missing shop_id reads as 0.
        val s = IAPShop("""{"badge":2,"product_list":[]}""")
        assertEquals(listOf(0, true, 0), listOf(s.shopId, s.badgeExist, s.productList!!.size))
    }

    @Test
    fun permissionDataListsRequestedPermissionsByCategory() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric's package info is changed so the manifest appears to request these four
        // permissions.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).requestedPermissions =
            arrayOf(Manifest.permission.INTERNET, Manifest.permission.CAMERA, "com.example.CUSTOM", Manifest.permission.ACCESS_FINE_LOCATION)
        // Both entry points must return the same grouping.
        for (request in listOf(Permission::requestPermissionViewData, AuthV4::requestPermissionViewData)) {
            val data = await<Permission.PermissionViewData> { cb ->
                request(object : Permission.PermissionViewDataListener {
                    override fun onPermissionViewData(result: ResultAPI, data: Permission.PermissionViewData) = cb(data)
                })
            }
            // INTERNET goes to commons. The custom permission lands last under Other, even though
            // it comes before location in the requested list.
            assertEquals(listOf(PermissionCategory.Camera, PermissionCategory.Location, PermissionCategory.Other),
                data.permissions.map { it.permissionCategory })
            assertEquals(listOf(Manifest.permission.INTERNET), data.commons.map { it.nativePermissionName })
            assertEquals("Camera", data.permissions[0].title)
        }
    }
}
