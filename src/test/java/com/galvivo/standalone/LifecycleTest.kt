/*
 * Checks activity lifecycle handling and what sign-in and sign-out pass on to the analytics, push
 * and promotion modules. It also covers promotion intents taken on resume, orientation forwarding
 * to HiveContext, restoring the crash handler, and the promotion badge's stored request times. It
 * extends AuthV4TestBase for the fresh activity and guest sign-in. Its own @Before clears
 * NewsMenuStandIn's menus and both promotion keys so stored times do not carry between tests.
 * activity builds and sets up a new AuthTestActivity, with or without an intent.
 */
package com.galvivo.standalone

import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.util.TypedValue
import com.galvivo.Promotion.PromotionBadgeTarget
import com.galvivo.TestSupport
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.authv4.AuthTestActivity
import com.galvivo.authv4.AuthV4TestBase
import com.galvivo.base.Property
import com.galvivo.base.R
import com.galvivo.promotion.PromotionBadgeManager
import com.galvivo.promotion.PromotionCustomViewRoundedCorner
import com.galvivo.promotion.PromotionImpl
import com.galvivo.promotion.PromotionKeys
import com.galvivo.push.PushImpl
import com.gcp.hivecore.HiveContext
import com.gcp.hivecore.HiveKeys
import com.gcp.hiveprotocol.promotion.NewsMenuStandIn
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LifecycleTest : AuthV4TestBase() {
    private val requested = PromotionKeys.TIME_REQUESTED

    @Before
    fun clear() {
        NewsMenuStandIn.menus.clear()
        Property.INSTANCE.removeValue(PromotionKeys.NEWS_MENU_CLICKED_TIME)
        Property.INSTANCE.removeValue(requested)
    }

    /**
     * setup() drives the activity through create, start and resume, so intent handling on resume
     * has already run when the activity is returned.
     */
    private fun activity(intent: Intent? = null) = Robolectric.buildActivity(AuthTestActivity::class.java, intent).setup().get()

    @Test
    fun signInReachesModulesAndSignOutClearsThem() {
        val player = guest()
        // After guest sign-in, analytics uses the player id as its custom user id and records
        // LOGIN as its latest funnel step. Push and promotion also report a logged-in state.
        assertEquals(player.playerId.toString(), AnalyticsImpl.customUserId)
        assertEquals(AnalyticsImpl.FunnelsTrack.LOGIN, AnalyticsImpl.userEntryFunnels.last())
        assertTrue(AnalyticsImpl.isConcurrentUserLogActive && PushImpl.isLoggedIn && PromotionImpl.isLoggedIn)

        // Sign-out clears the analytics user id and turns off all three logged-in flags.
        assertTrue(signOut().isSuccess)
        assertNull(AnalyticsImpl.customUserId)
        assertFalse(AnalyticsImpl.isConcurrentUserLogActive || PushImpl.isLoggedIn || PromotionImpl.isLoggedIn)
    }

    @Test
    fun promotionUriIsTakenOnResumeOthersAreLeft() {
        fun view(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        // Only a galvivo promotion URI is consumed, which leaves the intent data null. A different
        // host or an https scheme leaves the data in place. The action extra is removed even in
        // upper case.
        assertNull(activity(view("galvivo://promotion/news?pid=3")).intent.data)
        assertNotNull(activity(view("galvivo://store/item")).intent.data)
        assertNotNull(activity(view("https://promotion/news")).intent.data)
        assertFalse(activity(Intent().putExtra("action", "GALVIVO://PROMOTION/x")).intent.hasExtra("action"))
    }

    @Test
    fun rotationPushesOrientationToHiveContext() {
        val activity = activity()
        // The orientation starts as something other than landscape, so the later check shows the
        // change was forwarded to the resource context.
        assertNotEquals(Configuration.ORIENTATION_LANDSCAPE, HiveContext.getResourceContext().resources.configuration.orientation)
        activity.onConfigurationChanged(Configuration(activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, HiveContext.getResourceContext().resources.configuration.orientation)

        // A full create, recreate and destroy cycle must leave the default uncaught exception
        // handler as it was before.
        val crashHandler = Thread.getDefaultUncaughtExceptionHandler()
        Robolectric.buildActivity(AuthTestActivity::class.java).setup().recreate().pause().stop().destroy()
        assertSame(crashHandler, Thread.getDefaultUncaughtExceptionHandler())
    }

    @Test
    fun signInMigratesOldClickTimesOfTheServersMenus() {
        // The server has menus 1 (news) and 2 (fixed_notice), while the old clicked-time map also
        // holds id 3. After sign-in the old key is removed and ids 1 and 2 move into the request
        // times, keeping their click times (200 for id 2). fixed_notice maps to notice, news stays
        // news, and id 3 is dropped.
        NewsMenuStandIn.menus += listOf(1 to "news", 2 to "fixed_notice")
        Property.INSTANCE.setValue(PromotionKeys.NEWS_MENU_CLICKED_TIME, """{"1":100,"2":200,"3":300}""")
        guest()
        // Migration finishes after sign-in returns, so the test idles until the old key is gone.
        TestSupport.idleUntil { Property.INSTANCE.getValue(PromotionKeys.NEWS_MENU_CLICKED_TIME) == null }
        val times = PromotionBadgeManager.getTimeContentsRequested()
        assertEquals(listOf("1", "2"), times.keys().asSequence().sorted().toList())
        assertEquals(200, times.getJSONObject("2").getInt(HiveKeys.KEY_click_time))
        assertEquals("notice", times.getJSONObject("2").getString(HiveKeys.KEY_type_webview))
        assertEquals("news", times.getJSONObject("1").getString(HiveKeys.KEY_type_webview))
    }

    @Test
    fun badgeManagerStoresRequestTimesAndRecoversFromACorruptValue() {
        // A stored value that is not JSON reads as an empty object instead of throwing.
        Property.INSTANCE.setValue(requested, "not json")
        assertEquals(0, PromotionBadgeManager.getTimeContentsRequested().length())
        val now = System.currentTimeMillis() / 1000
        // Entries are keyed by content id alone, so the later NEWS request for 7 replaces its
        // NOTICE entry and 2 entries remain. Click times are in seconds and must fall within 5
        // seconds after the time taken before these calls.
        PromotionBadgeManager.memorizeContentsRequest(PromotionBadgeTarget.NOTICE, "7")
        PromotionBadgeManager.memorizeContentsRequest(PromotionBadgeTarget.NEWS, "8")
        PromotionBadgeManager.memorizeContentsRequest(PromotionBadgeTarget.NEWS, "7")
        val times = PromotionBadgeManager.getTimeContentsRequested()
        assertEquals(2, times.length())
        assertEquals("news", times.getJSONObject("7").getString(HiveKeys.KEY_type_webview))
        assertTrue(times.getJSONObject("8").getLong(HiveKeys.KEY_click_time) in now..now + 5)
    }

    @Test
    fun roundedViewTakesItsRoundAttribute() {
        val activity = activity()
        // Setting round to 20dp gives the background a corner radius of 20dp converted to pixels.
        // Without the attribute the radius is 15dp.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.round, "20dp").build()
        fun dp(v: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, activity.resources.displayMetrics)
        fun radius(view: PromotionCustomViewRoundedCorner) = (view.background as GradientDrawable).cornerRadius
        assertEquals(dp(20f), radius(PromotionCustomViewRoundedCorner(activity, attrs)), 0.01f)
        assertEquals(dp(15f), radius(PromotionCustomViewRoundedCorner(activity)), 0.01f)
    }
}
