/*
 * Holds the string keys under which the auth module stores values in Property; AuthV4Verifier
 * reads and writes the DID, DOWNLOAD_MARKED and DEVICE_INFO entries.
 */
package com.galvivo.authv4

/** Property keys of the auth module. */
object AuthV4Keys {
    const val DID = "authv4.did"
    const val AGREEMENT_AGREED_DATA = "authv4.agreement.agreed_data"
    const val AGREEMENT_IS_SENT = "authv4.agreement.is_sent"
    const val AGREEMENT_IS_SENT_BEFORE_LOGIN = "authv4.agreement.is_sent_before_login"
    const val AGREEMENT_SENT_PLAYER_LIST = "authv4.agreement.sent_player_list"
    const val DOWNLOAD_MARKED = "authv4.download.marked"
    const val DEVICE_INFO = "authv4.device.info"
}
