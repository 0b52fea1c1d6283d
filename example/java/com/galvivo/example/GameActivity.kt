/*
 * Builds a screen of one TextView and then chains two SDK calls: setup, and a guest sign-in that
 * starts from inside the setup callback only when setup succeeds. Each callback rewrites the whole
 * text, and the sign-in text keeps the setup lines above its own. The done flag turns true in
 * whichever callback ends the chain, so a caller that polls it knows the text is final.
 */
package com.galvivo.example

import android.os.Bundle
import android.widget.TextView
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI

/** A game's activity: sets the SDK up, signs in as a guest and shows what came back. */
class GameActivity : HiveActivity() {
    /**
     * Assigned in onCreate before any SDK call, so both callbacks can write to it without a null
     * check.
     */
    lateinit var status: TextView
    var done = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        status = TextView(this).apply { text = "setting up..." }
        setContentView(status)
        AuthV4.setup(object : AuthV4.AuthV4SetupListener {
            override fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String, providerTypeList: ArrayList<AuthV4.ProviderType>) {
                val setup = "setup: ${result.errorCode} (code ${result.code})\ndid: $did\nproviders: $providerTypeList"
                status.text = setup
                // A failed setup ends the chain here: no sign-in is tried, and done is set so a
                // waiter stops polling.
                if (!result.isSuccess) { done = true; return }
                AuthV4.signIn(AuthV4.ProviderType.GUEST, object : AuthV4.AuthV4SignInListener {
                    override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo) {
                        status.text = "$setup\nsignIn: ${result.errorCode} (code ${result.code})\nplayer id: ${playerInfo.playerId}"
                        done = true
                    }
                })
            }
        })
    }
}
