package com.cytador.kkbms.assistant

import kotlin.properties.Delegates

class ApplicationConfig {

    /**
     * Every property reads BKV while a Mail is constructed, so BKV must be non-null first. Values
     * are read only then, so later writes to the store from elsewhere are not seen here.
     */
    class Mail {
        val theKey = "Mail"

        // Each setting is loaded from BKV and written back whenever it changes
        var token: String by Delegates.observable(BKV!!.getString("$theKey.token", "") ?: "") { _, _, newValue ->
            BKV!!.encode("$theKey.token", newValue)
        }

        var account: String by Delegates.observable(BKV!!.getString("$theKey.account", "") ?: "") { _, _, newValue ->
            BKV!!.encode("$theKey.account", newValue)
        }

        var sendAccount: String by Delegates.observable(BKV!!.getString("$theKey.sendAccount", "") ?: "") { _, _, newValue ->
            BKV!!.encode("$theKey.sendAccount", newValue)
        }

        var host: String by Delegates.observable(BKV!!.getString("$theKey.host", "") ?: "") { _, _, newValue ->
            BKV!!.encode("$theKey.host", newValue)
        }

        /**
         * Reads 0 when no port has been stored.
         */
        var port: Int by Delegates.observable(BKV!!.getInt("$theKey.port", 0)) { _, _, newValue ->
            BKV!!.encode("$theKey.port", newValue)
        }

        var isSSL: Boolean by Delegates.observable(BKV!!.getBoolean("$theKey.isSSL", false)) { _, _, newValue ->
            BKV!!.encode("$theKey.isSSL", newValue)
        }

        var channelList = listOf(
            "腾讯",
            "网易",
            "运营商",
            "微软"
        )
        /**
         * The default is the first entry of channelList.
         */
        var channel: String by Delegates.observable(BKV!!.getString("$theKey.channel", "腾讯") ?: "腾讯") { _, _, newValue ->
            BKV!!.encode("$theKey.channel", newValue)
        }
    }
}
