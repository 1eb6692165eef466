/*
 * Maps one flattened device snapshot to a row of an SQLite table. The data class holds every
 * column as a constructor property. Its companion object names the table and each column, then
 * builds the CREATE TABLE statement and two index statements from those names with string
 * templates. The constants are the only place the SQL gets its names from, so a property, its
 * constant and its slot in the CREATE statement must be changed together. The index statements
 * refer to the table, so they can only succeed after the CREATE statement has run.
 */
package com.cytador.kkbms.assistant.DeviceDatabase

/**
 * One flattened device snapshot row of the deviceFlatList table.
 */
@Suppress("ConstPropertyName", "unused", "PropertyName")
data class t_DeviceFlat(
	var id: Long = 0,

	val BT8902RefreshTime: Long,
	val BT89034RefreshTime: Long,
	val BT89056RefreshTime: Long,
	val BT8908RefreshTime: Long,
	val BT8909RefreshTime: Long,

	val batteryVersion: Int,
	val calibrationStatus: String,
	val capacity: Double,
	val chargeFlag: String,
	val chargeSwitchFlag: String,
	val chargingCurrentRequest: Double,
	val chargingVoltageRequest: Double,
	val dischargeCurrentRequest: Double,
	val dischargeSwitchFlag: String,
	val prechargeSwitchFlag: String,
	val quickChargeCurrentRequest: Double,
	val quickChargeFlagString: String,
	val quickChargeVoltageRequest: Double,
	val rawHexData: String,

	val batteryExceptionList: String,
	val batteryQquilibriumItemList: String,

	val bmsWarning: String,
	val btControl: String,
	val btStatus: String,
	val cellDiff: Int,
	val charging: Boolean,
	val current: Double,
	val power: Double,
	val soc: Int,
	val soh: Int,
	val speed: Int,
	val tCellHigh: Int,
	val tCellLow: Int,
	val tEnv: Int,
	val tMos: Int,
	val voltage: Double,

	val batteryVoltageList: String,

	val BmsBtDisconnectNormal: Boolean,
	val QRCode: String,

	val ambientEmperature: Int,
	val batteryEmperatureMax: Int,
	val batteryEmperatureMin: Int,
	val deviationVoltage: Int,
	val maxChargingCurrent: Double,
	val maxCurrent: Double,
	val maxVoltage: Int,
	val minChargingCurrent: Double,
	val minCurrent: Double,
	val minVoltage: Int,
	val mosEmperature: Int,


	val bluetoothRssi: Int,
	val deviceSN: String,
	val deviceStatusCode: String,
	val gattListKey: String,
	val gattListValue: String,
	val macAddress: String,
	val batteryType: String,

	val towerCapacity: Double,
	val cellCapacity: Double,
	val cellVoltage: Double,
	val towerDate: String,
	val manufacturer: String,
	val parallel: Int,
	val series: Int,
	val snName: String,
	val towerVoltage: Double,

	val updateTime: Long
) {

	// The statements use IF NOT EXISTS, so editing a constant or adding a column only shapes newly
	// created databases, and an existing table keeps its old columns. The id column is INTEGER
	// PRIMARY KEY AUTOINCREMENT, so SQLite picks the id when none is bound and never reuses the
	// ids of deleted rows.
	companion object {
		/**
		 * Shared by the CREATE statement and both index names, so this value gives the indexes
		 * idx_deviceFlatList_update and idx_deviceFlatList_mac.
		 */
		const val TABLE = "deviceFlatList"

		// --- column names ---
		const val C_ID = "id"
		// 十六进制数据的刷新时间
		const val C_BT02 = "BT8902RefreshTime"
		/**
		 * These refresh times are Long properties in INTEGER columns, which SQLite stores as
		 * signed integers of up to 64 bits, so any Long value fits.
		 */
		const val C_BT34 = "BT89034RefreshTime"
		const val C_BT56 = "BT89056RefreshTime"
		const val C_BT8 = "BT8908RefreshTime"
		const val C_BT9 = "BT8909RefreshTime"
		/**
		 * Most Int and Long properties map to INTEGER columns, Double to REAL and String to TEXT,
		 * while Boolean properties such as charging also use INTEGER because SQLite has no boolean
		 * type.
		 */
		const val C_VER = "batteryVersion"
		const val C_CALIB = "calibrationStatus"
		const val C_CAP = "capacity"

		const val C_CHGFLAG = "chargeFlag"
		const val C_CHGSW = "chargeSwitchFlag"
		const val C_CHGCR = "chargingCurrentRequest"
		const val C_CHGVR = "chargingVoltageRequest"

		const val C_DISCR = "dischargeCurrentRequest"
		const val C_DISCSW = "dischargeSwitchFlag"
		const val C_PRECSW = "prechargeSwitchFlag"
		const val C_QCR = "quickChargeCurrentRequest"
		const val C_QCFLAG = "quickChargeFlagString"
		const val C_QCVR = "quickChargeVoltageRequest"

		const val C_RAWHEX = "rawHexData"
		/**
		 * The exception and equilibrium lists are single String properties in TEXT columns, so any
		 * list structure has to be encoded into that string before a row is written.
		 */
		const val C_EXCLIST = "batteryExceptionList"
		const val C_EQULIST = "batteryQquilibriumItemList"
		const val C_WARN = "bmsWarning"
		const val C_BTCTRL = "btControl"
		const val C_BTSTAT = "btStatus"
		const val C_DIFF = "cellDiff"
		const val C_CHARGING = "charging"
		const val C_CURR = "current"
		const val C_POWER = "power"
		const val C_SOC = "soc"
		const val C_SOH = "soh"
		const val C_SPEED = "speed"
		const val C_TCELLH = "tCellHigh"
		const val C_TCELLL = "tCellLow"
		const val C_TENV = "tEnv"
		const val C_TMOS = "tMos"
		const val C_VOLTAGE = "voltage"

		const val C_VOLTLIST = "batteryVoltageList"

		const val C_BTSD = "BmsBtDisconnectNormal"
		const val C_QRCODE = "QRCode"

		const val C_AMBIENT = "ambientEmperature"
		const val C_BATTMAX = "batteryEmperatureMax"
		const val C_BATTMIN = "batteryEmperatureMin"
		const val C_DEVVOLT = "deviationVoltage"
		const val C_MCHGCR = "maxChargingCurrent"
		const val C_MCURR = "maxCurrent"
		const val C_MVOLT = "maxVoltage"
		const val C_MINCHGCR = "minChargingCurrent"
		const val C_MINCURR = "minCurrent"
		const val C_MINVOLT = "minVoltage"
		const val C_MOSE = "mosEmperature"


		const val C_DEV_SN = "deviceSN"
		/**
		 * The CREATE statement lists this column before deviceSN even though the constants are
		 * declared the other way round, because only the order inside the statement decides column
		 * order.
		 */
		const val C_RSSI = "bluetoothRssi"
		const val C_DEVSTAT = "deviceStatusCode"
		const val C_GKEY = "gattListKey"
		const val C_GVAL = "gattListValue"
		/**
		 * This column is NOT NULL, so an insert that omits it or binds null fails with a
		 * constraint error, and it is also the key of the second index, which serves lookups by
		 * device address.
		 */
		const val C_MAC = "macAddress"
		const val C_BATTYPE = "batteryType"
		const val C_TCAP = "towerCapacity"
		const val C_CCAP = "cellCapacity"
		const val C_CVOLT = "cellVoltage"
		const val C_TDATE = "towerDate"
		const val C_MFR = "manufacturer"
		const val C_PARALLEL = "parallel"

		const val C_SNNAME = "snName"
		const val C_TVOLT = "towerVoltage"
		/**
		 * The update-time index is declared descending, so ordering snapshots newest first can be
		 * read straight from the index.
		 */
		const val C_UPDATE = "updateTime"
		/**
		 * Declared last, but the CREATE statement places series between parallel and snName.
		 */
		const val C_SERIES = "series"


		// --- indexes on updateTime (desc) and macAddress ---
		val IDX_LIST = listOf(
			"CREATE INDEX IF NOT EXISTS idx_${TABLE}_update ON $TABLE($C_UPDATE  DESC );",
			"CREATE INDEX IF NOT EXISTS idx_${TABLE}_mac ON $TABLE($C_MAC);"
		)

		// --- CREATE TABLE SQL ---
		val CREATE_SQL_COMMAND = """
            CREATE TABLE IF NOT EXISTS $TABLE (
              $C_ID    INTEGER PRIMARY KEY AUTOINCREMENT,
              $C_BT02  INTEGER, $C_BT34  INTEGER, $C_BT56 INTEGER,
              $C_BT8   INTEGER, $C_BT9   INTEGER,
              $C_VER   INTEGER, $C_CALIB TEXT,  $C_CAP   REAL,
              $C_CHGFLAG TEXT, $C_CHGSW TEXT,  $C_CHGCR REAL,
              $C_CHGVR REAL,    $C_DISCR REAL,  $C_DISCSW TEXT,
              $C_PRECSW TEXT,   $C_QCR   REAL,  $C_QCFLAG TEXT,
              $C_QCVR REAL,     $C_RAWHEX TEXT,
              $C_EXCLIST TEXT,  $C_EQULIST TEXT,
              $C_WARN  TEXT,    $C_BTCTRL TEXT, $C_BTSTAT TEXT,
              $C_DIFF  INTEGER, $C_CHARGING INTEGER, $C_CURR REAL,
              $C_POWER REAL,    $C_SOC   INTEGER, $C_SOH  INTEGER,
              $C_SPEED INTEGER, $C_TCELLH INTEGER, $C_TCELLL INTEGER,
              $C_TENV INTEGER,  $C_TMOS INTEGER,   $C_VOLTAGE REAL,
              $C_VOLTLIST TEXT,
              $C_BTSD INTEGER,  $C_QRCODE TEXT,
              $C_AMBIENT INTEGER,$C_BATTMAX INTEGER,$C_BATTMIN INTEGER,
              $C_DEVVOLT INTEGER,$C_MCHGCR REAL,  $C_MCURR REAL,
              $C_MVOLT INTEGER, $C_MINCHGCR REAL, $C_MINCURR REAL,
              $C_MINVOLT INTEGER,$C_MOSE INTEGER,
              $C_RSSI INTEGER,  $C_DEV_SN TEXT,   $C_DEVSTAT TEXT,
              $C_GKEY TEXT,     $C_GVAL TEXT,     $C_MAC INTEGER NOT NULL,
              $C_BATTYPE TEXT,  $C_TCAP REAL,     $C_CCAP REAL,
              $C_CVOLT REAL,    $C_TDATE TEXT,    $C_MFR TEXT,
              $C_PARALLEL INTEGER,$C_SERIES INTEGER,$C_SNNAME TEXT,
              $C_TVOLT REAL,    $C_UPDATE INTEGER
            );
        """.trimIndent()
	}
}
