/*
 * Covers value types and settings shared across modules. These are Property persistence, the
 * PlayerInfo serialize and deserialize round trip, the configuration values loaded by setContext,
 * and the JSON of the conflict view info. No test signs in; each builds its own objects on the
 * Robolectric application.
 */
package com.galvivo.base

import org.robolectric.RuntimeEnvironment
import com.galvivo.AuthV4.Helper.ConflictSingleViewInfo
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.Configuration
import com.galvivo.configuration.ConfigurationImpl
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class CoreValuesTest {

    @Test
    fun propertySurvivesRestart() {
        Property.INSTANCE.setValue("core.test.kept", "v1")
        Property.INSTANCE.setValue("core.test.removed", "v2")
        Property.INSTANCE.removeValue("core.test.removed")
        // writeProperties persists the values. A new Property instance then finds the kept key,
        // reads null for the removed key, and the getter that takes a default returns "d" for it.
        Property.INSTANCE.writeProperties()

        val restarted = Property()
        assertEquals("v1", restarted.getValue("core.test.kept"))
        assertNull(restarted.getValue("core.test.removed"))
        assertEquals("d", restarted.getValue("core.test.removed", "d"))
    }

    @Test
    fun playerInfoRoundTripsWithBothProviderMaps() {
        val google = ProviderInfo(ProviderType.GOOGLE, "g-user", "g-app").apply { providerEmail = "a@b.c" }
        // Built from a string name, this provider goes into the custom map and comes back with
        // type CUSTOM.
        val custom = ProviderInfo("MY_AUTH", "c-user")
        val player = PlayerInfo(7L, "name", "img", "token", "did-1",
            hashMapOf(ProviderType.GOOGLE to google), hashMapOf("MY_AUTH" to custom))

        // The !! fails the test if a valid serialization does not deserialize.
        val back = PlayerInfo.deserialize(player.serialize())!!
        assertEquals(listOf(7L, "name", "img", "token", "did-1"),
            listOf(back.playerId, back.playerName, back.playerImageUrl, back.playerToken, back.did))
        val g = back.providerInfoData[ProviderType.GOOGLE]!!
        assertEquals(listOf("GOOGLE", "g-user", "g-app", "a@b.c"), listOf(g.providerName, g.providerUserId, g.providerAppId, g.providerEmail))
        val c = back.customProviderInfoData["MY_AUTH"]!!
        assertEquals(ProviderType.CUSTOM, c.providerType)
        assertEquals("c-user", c.providerUserId)
        // With provider entries present, the round-tripped player is not a guest.
        assertFalse(back.isGuest)

        // deserialize answers null, not an exception, for text that is not a serialized player.
        // This includes a valid serialization with its last 8 characters cut off.
        assertNull(PlayerInfo.deserialize("zzzz"))
        assertNull(PlayerInfo.deserialize("abc"))
        assertNull(PlayerInfo.deserialize(player.serialize().dropLast(8)))
    }

    @Test
    fun settingsComeFromTheAppFile() {
        // After setContext, the core, hivecore and ui Configuration objects agree. They report the
        // same app id, the default locale's country, the light theme and no under-13 age gate.
        Configuration.setContext(RuntimeEnvironment.getApplication())
        assertEquals("com.galvivo.sample.global", ConfigurationImpl.appId)
        assertEquals(ConfigurationImpl.appId, com.gcp.hivecore.Configuration.appId)
        assertEquals(Locale.getDefault().country, ConfigurationImpl.hiveCountry)
        assertEquals("light", com.galvivo.ui.Configuration.hiveTheme.lowerCaseValue)
        assertFalse(ConfigurationImpl.getAgeGateU13("deviceToken"))
    }

    @Test
    fun conflictViewInfoCarriesGameDataOnlyAfterGetPlayerData() {
        // Values set on the view info stay out of its JSON until getPlayerData runs. After that
        // they appear under game_data as strings, so 7 becomes "7" and 1.5 becomes "1.5".
        val info = ConflictSingleViewInfo(5L).apply { setValue("level", 7); setValue("gold", 1.5) }
        assertFalse(info.ToJSONObject().getJSONObject("conflictSingleViewInfo").has("game_data"))
        info.getPlayerData()
        val json = info.ToJSONObject()
        assertEquals(5L, json.getLong("playerId"))
        // playerId is read at the top level, while game_data sits inside conflictSingleViewInfo.
        // Reparsing the string form checks what a JSON reader actually receives.
        val gameData = JSONObject(json.toString()).getJSONObject("conflictSingleViewInfo").getJSONObject("game_data")
        assertEquals("7", gameData.getString("level"))
        assertEquals("1.5", gameData.getString("gold"))
    }
}
