/*
 * Routes Android activity lifecycle callbacks and SDK lifecycle events to the auth, push,
 * promotion, analytics, purchase and provider subsystems, mostly as direct pass-through calls. Its
 * only own state is the crash-handler pair that onCreate installs and onDestroy restores. Incoming
 * links are read from an intent's data string or its "action" extra and handed to
 * PromotionImpl.processURI, which returns true when it consumed the link. After setup or
 * initialization finishes, it starts analytics, promotion and push, and sign-in and sign-out
 * switch the per-user analytics and push state.
 */
package com.galvivo

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import android.os.Process
import com.facebook.FacebookSdk
import com.gcp.hivecore.HiveContext
import com.gcp.hivecore.NetworkObserver
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.analytics.logger.RemoteLoggerV2
import com.galvivo.auth.AuthImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.iapv2.IAPV2Adapter
import com.galvivo.idp.IdpManager
import com.galvivo.idp.interfaces.GoogleBase
import com.galvivo.platformhelper.PlatformHelperImpl
import com.galvivo.promotion.PromotionImpl
import com.galvivo.push.PushImpl
import com.galvivo.socialv4.provider.SocialV4ProviderAdapter
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Util

/**
 * A single object receives every activity's callbacks, so crashHandler holds only the pair from
 * the most recent onCreate.
 */
object HiveSdkLifecycle : OnActivityLifecycle(), HiveLifecycle.HiveLifecycleListener {
    /** The crash handler the latest onCreate installed, with the one it hands on to. */
    private var crashHandler: Pair<Thread.UncaughtExceptionHandler, Thread.UncaughtExceptionHandler?>? = null

    @SuppressLint("RestrictedApi")
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        Util.setOnSystemUiVisibilityChangeListener(activity.window?.decorView)
        Configuration.setContext(activity)

        PushImpl.onCreate(activity, savedInstanceState)

        AuthV4ProviderAdapter.onActivityCreated(activity, savedInstanceState)
        SocialV4ProviderAdapter.onActivityCreated(activity, savedInstanceState)

        // Read before the new handler is installed, so the wrapper below hands on to the previous
        // handler and not to itself.
        val defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

        // Each onCreate wraps whatever handler is installed at that moment, and onDestroy puts
        // that one back, so a recreated activity does not stack wrappers or keep the old one.
        val handler = Thread.UncaughtExceptionHandler { thread, e ->
            AnalyticsImpl.onPause(activity)
            if (defaultExceptionHandler != null) {
                defaultExceptionHandler.uncaughtException(thread, e)
            } else {
                // With no earlier handler to hand on to, the wrapper ends the process itself after
                // printing the trace.
                e.printStackTrace()
                Process.killProcess(Process.myPid())
                System.exit(0)
            }
        }
        Thread.setDefaultUncaughtExceptionHandler(handler)
        // Stored with the handler it wraps so onDestroy can tell whether its own wrapper is still
        // the default before restoring.
        crashHandler = handler to defaultExceptionHandler

        // The analytics network observer stays attached until onSignIn detaches it.
        NetworkObserver.attach(AnalyticsImpl.getNetworkResponseObserver())
    }

    override fun onNewIntent(activity: Activity, intent: Intent?) {
        RemoteLoggerV2.onNewIntent(activity, intent)
        // The data string wins over the "action" extra: an intent carrying both has only its data
        // processed, and the extra is left untouched.
        if (intent?.dataString != null) {
            LoggerImpl.d("MainActivity", "onNewIntent::intent.getDataString : " + intent.dataString)
            intent.dataString?.let { url ->
                if (PromotionImpl.processURI(url)) {
                    // Clearing the data after a consumed link stops a later check of this same
                    // Intent object from processing it a second time.
                    intent.data = null
                }
            }
        } else if (intent?.getStringExtra("action") != null) {
            LoggerImpl.d("MainActivity", "onNewIntent::intent.getStringExtra(\"action\") : " + intent.getStringExtra("action"))
            intent.getStringExtra("action")?.let { url ->
                if (PromotionImpl.processURI(url)) {
                    intent.removeExtra("action")
                }
            }
        } else {
            LoggerImpl.d("MainActivity", "onNewIntent::intent has no value")
        }
        // The provider adapters and push receive the intent whatever the promotion step did with
        // it.
        AuthV4ProviderAdapter.onActivityNewIntent(intent)
        SocialV4ProviderAdapter.onActivityNewIntent(intent)
        PushImpl.onNewIntent(activity, intent)
    }

    override fun onStart(activity: Activity) {
        AuthImpl.onStart(activity)
        AuthV4Impl.onStart(activity)

        AuthV4ProviderAdapter.onActivityStarted()
        SocialV4ProviderAdapter.onActivityStarted()

        PushImpl.onStart(activity)
    }

    override fun onResume(activity: Activity) {
        AnalyticsImpl.onResume(activity)

        val adapter =  IAPV2Adapter.getInstance()
        // getInstance can return null, and then the resume call is skipped.
        adapter?.onResume(activity)
        (IdpManager.getIdp(GoogleBase::class.java.name) as? GoogleBase)
            ?.getAdvertisingClientInfo(activity) { _, id ->
                id?.let {
                    Configuration.setAdId(id)
                }
            }

        AuthV4ProviderAdapter.onActivityResumed(activity)
        SocialV4ProviderAdapter.onActivityResumed(activity)

        PushImpl.onResume(activity)

        PromotionImpl.onResume(activity)
        RemoteLoggerV2.onResume(activity)

        // onResume runs the same data-then-action check on the activity's current intent, so a
        // link in the intent that started the activity is processed here.
        val intent = activity.intent
        if (intent?.dataString != null) {
            LoggerImpl.d("MainActivity", "onResume::intent.getDataString : " + intent.dataString)
            intent.dataString?.let { url ->
                if (PromotionImpl.processURI(url)) {
                    intent.data = null
                }
            }
        } else if (intent?.getStringExtra("action") != null) {
            LoggerImpl.d("MainActivity", "onResume::intent.getStringExtra(\"action\") :" + intent.getStringExtra("action"))
            intent.getStringExtra("action")?.let { url ->
                if (PromotionImpl.processURI(url)) {
                    intent.removeExtra("action")
                }
            }
        } else {
            LoggerImpl.d("MainActivity", "onResume::intent has no value")
        }
    }

    override fun onSaveInstanceState(activity: Activity, outState: Bundle) {
        AuthV4ProviderAdapter.onActivitySaveInstanceState(outState)
        SocialV4ProviderAdapter.onActivitySaveInstanceState(outState)
    }

    override fun onPause(activity: Activity) {
        AnalyticsImpl.onPause(activity)

        val adapter =  IAPV2Adapter.getInstance()
        adapter?.onPause(activity)

        PushImpl.onPause(activity)
    }

    override fun onStop(activity: Activity) {
        AuthImpl.onStop(activity)
        AuthV4Impl.onStop(activity)

        AuthV4ProviderAdapter.onActivityStopped()
        SocialV4ProviderAdapter.onActivityStopped()

        PushImpl.onStop(activity)
    }

    override fun onDestroy(activity: Activity) {
        // The earlier handler is put back only if the default is still, by identity, the wrapper
        // onCreate installed; if another handler replaced it later, that one is left in place.
        crashHandler?.let { (installed, earlier) ->
            if (Thread.getDefaultUncaughtExceptionHandler() === installed) Thread.setDefaultUncaughtExceptionHandler(earlier)
        }
        PushImpl.onDestroy(activity)

        val adapter =  IAPV2Adapter.getInstance()
        adapter?.onDestroy(activity)

        AuthV4ProviderAdapter.onActivityDestroyed()
        SocialV4ProviderAdapter.onActivityDestroyed()
    }

    /**
     * Every consumer receives every result, whatever the request code.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        AuthImpl.onActivityResult(activity, requestCode, resultCode, data)

        val adapter = IAPV2Adapter.getInstance()
        adapter?.onActivityResult(activity, requestCode, resultCode, data)

        PlatformHelperImpl.onActivityResult(activity, requestCode, resultCode, data)
        PromotionImpl.onActivityResult(activity, requestCode, resultCode, data)

        AuthV4ProviderAdapter.onActivityResult(requestCode, resultCode, data)
        SocialV4ProviderAdapter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        AuthImpl.onRequestPermissionsResult(activity, requestCode, permissions, grantResults)
        PlatformHelperImpl.onRequestPermissionsResult(activity, requestCode, permissions, grantResults)
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: android.content.res.Configuration) {
        // Orientation in HiveContext is updated only when the new configuration differs from the
        // resource context's current one, for example a switch from portrait to landscape.
        if (HiveContext.getResourceContext().resources.configuration.orientation != newConfig.orientation) {
            HiveContext.updateOrientation(newConfig.orientation)
        }

        PromotionImpl.onConfigurationChanged(activity, newConfig)
    }

    /**
     * This override and the three after it take their events and do nothing.
     */
    override fun onMultiWindowModeChanged(activity: Activity, isInMultiWindowMode: Boolean, newConfig: android.content.res.Configuration) {}

    override fun onRestoreInstanceState(activity: Activity, savedInstanceState: Bundle?, persistentState: PersistableBundle?) {}

    override fun onRestart(activity: Activity) {}

    override fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) {}

    override fun onSetupFinished() {
        // With Hercules enabled, the initializer class must be loadable; a failed lookup is logged
        // and Android.finish() is called, and the steps below still run.
        if (ConfigurationImpl.getUseHercules()) {
            try {
                Class.forName("com.galvivo.hercules.HerculesInitializer")
            } catch (e: Exception) {
                LoggerImpl.e("MainActivity", "[onSetupFinished] Hercules is not found. $e")
                Android.finish()
            }
        }

        // Facebook event logging and advertiser ID collection are switched on only when
        // getAgeGateU13() is false. The reflective check comes first so FacebookSdk is used only
        // when its class can be loaded.
        if(ConfigurationImpl.getAgeGateU13().not()) {
            val isFacebookSdkExist = runCatching { Class.forName("com.facebook.FacebookSdk") }.isSuccess
            if (isFacebookSdkExist) {
                if (FacebookSdk.getAutoLogAppEventsEnabled().not()) {
                    FacebookSdk.setAutoLogAppEventsEnabled(true)
                }

                if (FacebookSdk.getAdvertiserIDCollectionEnabled().not()) {
                    FacebookSdk.setAdvertiserIDCollectionEnabled(true)
                }
            }
        }

        // Analytics is marked ready for transfer before it is initialized with the account's did
        // and the analytics ID.
        AnalyticsImpl.setTransferReadyState(true)
        AnalyticsImpl.initialize(HiveLifecycle.getAccount().did, com.gcp.hivecore.Configuration.getAnalyticsId())
        PromotionImpl.initialize()
        // Push is set up here only when the "deviceToken" age-gate check gives false.
        if (ConfigurationImpl.getAgeGateU13("deviceToken") == false) {
            PushImpl.initialize(null, HiveLifecycle.getRecentHiveAccount())
        }
    }

    /**
     * Same start-up as onSetupFinished, except that the Facebook step is absent and push is
     * initialized with no age-gate check.
     */
    override fun onInitializeFinished() {
        if (ConfigurationImpl.getUseHercules()) {
            try {
                Class.forName("com.galvivo.hercules.HerculesInitializer")
            } catch (e: Exception) {
                LoggerImpl.e("MainActivity", "[onInitializeFinished] Hercules is not found. $e")
                Android.finish()
            }
        }

        AnalyticsImpl.setTransferReadyState(true)
        AnalyticsImpl.initialize(HiveLifecycle.getAccount().did, com.gcp.hivecore.Configuration.getAnalyticsId())
        PromotionImpl.initialize()
        PushImpl.initialize( null, HiveLifecycle.getRecentHiveAccount())
    }

    override fun onSignIn(hiveAccount: HiveLifecycle.HiveAccount) {
        PushImpl.onLogin()
        PromotionImpl.setLoggedIn(true)
        PromotionImpl.updatePromotionData()
        // This detaches the network observer that onCreate attached.
        NetworkObserver.detach(AnalyticsImpl.getNetworkResponseObserver())

        // The custom user ID is vid when it is non-blank, otherwise uid when it is non-blank. For
        // example, vid "" with uid "123" gives "123"; if both are null or blank, no ID is set.
        val customUserId = hiveAccount.vid?.takeIf { it.isBlank().not() } ?: hiveAccount.uid?.takeIf { it.isBlank().not() }
        customUserId?.let {
            AnalyticsImpl.setCustomUserId(it)
        }
        // The login funnel log is sent after the user ID is set.
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.LOGIN)
        AnalyticsImpl.activateConCurrentUserLog()
    }

    override fun onSignOut() {
        PushImpl.onLogout()
        PromotionImpl.setLoggedIn(false)
        // Sign-out reverses the per-user analytics state set in onSignIn by clearing the user ID
        // and turning off concurrent-user logging.
        AnalyticsImpl.setCustomUserId(null)
        AnalyticsImpl.deactivateConcurrentUserLog()
    }

    override fun onProcessUri(uri: String) {
        // The result of processURI is ignored here, because no intent holds the URI and there is
        // nothing to clear.
        PromotionImpl.processURI(uri)
    }

    /**
     * Only the in-memory state of the two auth modules is reset.
     */
    override fun onReset() {
        AuthImpl.memoryReset()
        AuthV4Impl.memoryReset()
    }
}
