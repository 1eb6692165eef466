package com.cytador.kkbms.assistant

import kotlin.properties.Delegates

class ApplicationConfig {
    // Positioning settings, loaded from MMKV and written back whenever they change.
    class Position {
        /**
         * Every stored key is prefixed with this name, so renaming it orphans values already saved
         * under the old keys.
         */
        val keyName = "Position"

        /**
         * Each property reads storage once, when Position is constructed, so later writes made
         * elsewhere are not seen here. Every assignment is written back, even one that repeats the
         * current value. Construction throws if BKV is null.
         */
        var lastPositioningTime: Long by Delegates.observable(BKV!!.getLong("$keyName.lastPositioningTime", 0L)) { _, _, newValue ->
            BKV!!.encode("$keyName.lastPositioningTime", newValue)
        }
        /**
         * Default 180000 is three minutes if read as milliseconds.
         */
        var positioningLeastInterval: Long by Delegates.observable(BKV!!.getLong("$keyName.positioningLeastInterval", 180000L)) { _, _, newValue ->
            BKV!!.encode("$keyName.positioningLeastInterval", newValue)
        }
        /**
         * Float keeps about seven significant digits. Near longitude 116 the step is about 7.6e-6
         * degrees, under a metre. The default 0 cannot be told apart from a stored 0.
         */
        var GPSpositioningLongitude: Float by Delegates.observable(BKV!!.getFloat("$keyName.GPSpositioningLongitude", 0F)) { _, _, newValue ->
            BKV!!.encode("$keyName.GPSpositioningLongitude", newValue)
        }
        var GPSpositioningLatitude: Float by Delegates.observable(BKV!!.getFloat("$keyName.GPSpositioningLatitude", 0F)) { _, _, newValue ->
            BKV!!.encode("$keyName.GPSpositioningLatitude", newValue)
        }
        var TXpositioningLongitude: Float by Delegates.observable(BKV!!.getFloat("$keyName.TXpositioningLongitude", 0F)) { _, _, newValue ->
            BKV!!.encode("$keyName.TXpositioningLongitude", newValue)
        }
        var TXpositioningLatitude: Float by Delegates.observable(BKV!!.getFloat("$keyName.TXpositioningLatitude", 0F)) { _, _, newValue ->
            BKV!!.encode("$keyName.TXpositioningLatitude", newValue)
        }
        var AMAPpositioningLongitude: Float by Delegates.observable(BKV!!.getFloat("$keyName.AMAPpositioningLongitude", 0F)) { _, _, newValue ->
            BKV!!.encode("$keyName.AMAPpositioningLongitude", newValue)
        }
        var AMAPpositioningLatitude: Float by Delegates.observable(BKV!!.getFloat("$keyName.AMAPpositioningLatitude", 0F)) { _, _, newValue ->
            BKV!!.encode("$keyName.AMAPpositioningLatitude", newValue)
        }

        /**
         * A null from storage becomes an empty string.
         */
        var locationName: String by Delegates.observable(BKV!!.getString("$keyName.locationName", "") ?: "") { _, _, newValue ->
            BKV!!.encode("$keyName.locationName", newValue)
        }
        var locationAddress: String by Delegates.observable(BKV!!.getString("$keyName.locationAddress", "") ?: "") { _, _, newValue ->
            BKV!!.encode("$keyName.locationAddress", newValue)
        }

        var isAllowAutonaviLocate: Boolean by Delegates.observable(BKV!!.getBoolean("$keyName.isAllowAutonaviLocate", true)) { _, _, newValue ->
            BKV!!.encode("$keyName.isAllowAutonaviLocate", newValue)
        }
        var isAllowTencentLocate: Boolean by Delegates.observable(BKV!!.getBoolean("$keyName.isAllowTencentLocate", true)) { _, _, newValue ->
            BKV!!.encode("$keyName.isAllowTencentLocate", newValue)
        }
        var isAllowBaiduLocate: Boolean by Delegates.observable(BKV!!.getBoolean("$keyName.isAllowBaiduLocate", true)) { _, _, newValue ->
            BKV!!.encode("$keyName.isAllowBaiduLocate", newValue)
        }

        var isShowHelpDocument: Boolean by Delegates.observable(BKV!!.getBoolean("$keyName.isShowHelpDocument", true)) { _, _, newValue ->
            BKV!!.encode("$keyName.isShowHelpDocument", newValue)
        }

        var maxHistoryLength: Int by Delegates.observable(BKV!!.getInt("$keyName.maxHistoryLength", 1000)) { _, _, newValue ->
            BKV!!.encode("$keyName.maxHistoryLength", newValue)
        }
    }
}
