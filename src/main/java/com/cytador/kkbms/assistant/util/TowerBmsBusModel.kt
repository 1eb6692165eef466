/*
 * Validates advertised "KKT" device names against a MAC address and declares lazily built tables
 * of command items, each pairing a command key with a raw byte frame, display text and grouping
 * flags. isKktNameValid stands alone: it runs a series of shape checks on the name, then accepts
 * it only when the name's last four characters equal the last four characters of the MAC, ignoring
 * case and the separators ":" and "-". mTowerBmsBusModelItemList is a fixed catalogue written out
 * literally. mTowerBmsBusModelSeriesJoinSizeComdTb is assembled from makrTowerBmsBusModelItem and
 * buildFunction20Item. Both tables are Lazy vars, so each list is created on first access to
 * value, and the whole Lazy can be replaced by assignment.
 */
package com.cytador.kkbms.assistant.util

/**
 * Returns true only when every check passes in order; the first failing check returns false.
 * Worked example: name "KKT12-ABCD1234" with MAC "aa:bb:cc:dd:12:34" gives code part "12" and id
 * part "ABCD1234". The character before the final four is 'D', which is hex. The cleaned MAC
 * "AABBCCDD1234" ends in "1234", as the name does, so the result is true.
 */
fun isKktNameValid(name: String?, mac: String?): Boolean {
    // Null or empty input is rejected before any indexing. After this line both parameters are
    // smart-cast to non-null String for the rest of the function.
    if (name.isNullOrEmpty() || mac.isNullOrEmpty()) return false
    // The prefix match is case-sensitive, so a name beginning "kkt" fails here even though the
    // later comparisons ignore case.
    if (!name.startsWith("KKT")) return false
    // A name with no dash cannot be split into a code part and an id part, so it fails early.
    if (!name.contains("-")) return false

    // split breaks the name at every dash, so requiring exactly two pieces means exactly one dash.
    // "KKT12-AB-CD1234" yields three pieces and is rejected.
    val nameBody = name.split("-")
    if (nameBody.size != 2) return false

    // The code part is whatever lies between "KKT" and the dash. It must be 2 to 4 letters or
    // digits: "KKT12" gives "12" and passes, while "KKT1" gives "1" and fails.
    val codePart = nameBody[0].removePrefix("KKT")
    // The id part is everything after the dash. Only its first eight characters are
    // pattern-checked below.
    val idPart = nameBody[1]

    // The range is inclusive, so lengths 2, 3 and 4 are accepted and an empty code part
    // ("KKT-...") is rejected.
    if (codePart.length !in 2..4) return false
    if (!codePart.matches(Regex("[0-9A-Za-z]+"))) return false

    // Fewer than eight characters after the dash fails before substring is called, so substring(0,
    // 8) cannot go out of bounds.
    if (idPart.length < 8) return false

    // Characters after the eighth in the id part do not pass through this letter-or-digit pattern.
    val macPart = idPart.substring(0, 8)

    if (!macPart.matches(Regex("[0-9A-Za-z]+"))) return false

    // name.length - 5 is used as an index on the next step, so the name needs at least five
    // characters.
    if (name.length < 5) return false

    // Picks the character just before the last four and uppercases it, so both 'd' and 'D' count
    // as hex. When the id part is exactly eight characters long, this is its fifth character.
    val idValuePartC = name[name.length - 5].uppercaseChar()

    // Only 0-9 and A-F pass. A letter such as 'G' in that position rejects the name even when the
    // suffix would match the MAC.
    if (!(idValuePartC in '0'..'9' ||
                idValuePartC in 'A'..'F')
    ) {
        return false
    }

    // Removes colons and dashes and uppercases the rest, so "aa-bb-cc-dd-12-34" and
    // "AA:BB:CC:DD:12:34" both become "AABBCCDD1234". Other separators, such as spaces or dots,
    // are kept and become part of the compared text.
    val cleanedMac = mac.replace(Regex(":|-"), "").uppercase()
    // A MAC that has fewer than four characters left after cleaning cannot supply a four-character
    // suffix, so it fails rather than being compared on a shorter string.
    if (cleanedMac.length < 4) return false

    // Takes the trailing four characters of the cleaned MAC, for example "1234" from
    // "AABBCCDD1234".
    val macPartC = cleanedMac.takeLast(4).uppercase()
    // The name side is uppercased too, so a name ending "12ab" matches a MAC ending "12:AB".
    val idPartC = name.takeLast(4).uppercase()

    // Plain string equality of the two uppercased four-character suffixes decides the final
    // result.
    return idPartC == macPartC
}

/**
 * The catalogue is built once, on the first read of value, and cached after that. Because the
 * property is a var, assigning a new Lazy replaces the catalogue for later readers, while a list
 * already read stays unchanged.
 */
var mTowerBmsBusModelItemList: Lazy<List<TowerBmsBusModelItem>> = lazy {
    // Entries with index 0–10 carry frames that begin with 0x7e and end with 0x0d. Entries with
    // index 11–21 and 86 carry frames that begin 0xef 0x01 and end with 0x16. Several command
    // keys, such as "charging-mos-on", occur in both groups, so a command key alone does not
    // identify one entry. On/off pairs share a value and are told apart by isOpen true or false;
    // one-shot actions have isOpen null. Entries 99 onward mostly have hvalue null. Indexes are
    // not contiguous, and "parameter-dev-send" appears twice, at 99999 and 999999.
    mutableListOf(
        TowerBmsBusModelItem(title = "充电MOS开关使能",
            command = "charging-mos-on", hvalue = byteArrayOf(
                0x7e.toByte(), 0x32.toByte(), 0x32.toByte(), 0x30.toByte(), 0x31.toByte(), 0x34.toByte(), 0x41.toByte(), 0x34.toByte(), 0x35.toByte(), 0x43.toByte(), 0x30.toByte(), 0x30.toByte(), 0x34.toByte(), 0x30.toByte(), 0x31.toByte(), 0x30.toByte(), 0x30.toByte(), 0x46.toByte(), 0x43.toByte(), 0x43.toByte(), 0x35.toByte(), 0x0d.toByte()
            ),  info = "✅此指令是常见指令",
            desc = "通过此可以设置电池的充 电功能，通常是限制充电只允许1分钟内",
            index = 0,
            value = 0,
            isDef = true, subTitle = "", remark = "", isChecked = false, isOpen = true),
        TowerBmsBusModelItem(title = "充电MOS开关使不能",
            command = "charging-mos-off", hvalue = byteArrayOf(
                0x7e.toByte(), 0x32.toByte(), 0x32.toByte(), 0x30.toByte(), 0x31.toByte(), 0x34.toByte(), 0x41.toByte(), 0x34.toByte(), 0x35.toByte(), 0x43.toByte(), 0x30.toByte(), 0x30.toByte(), 0x34.toByte(), 0x30.toByte(), 0x31.toByte(), 0x30.toByte(), 0x35.toByte(), 0x46.toByte(), 0x43.toByte(), 0x43.toByte(), 0x30.toByte(), 0x0d.toByte()
            ),  info = "✅此指令是常见指令，需避免当前无电源与负载接入",
            desc = "通过此可以设置电池的充电功能，通常是限制充电只允许1分钟内",
            index = 1,
            value = 0,
            isDef = true, subTitle = "", remark = "", isChecked = false, isOpen = false),
        TowerBmsBusModelItem(title = "放电MOS开关使能",
            command = "discharge-mos-on", hvalue = byteArrayOf(
                0x7e.toByte(), 0x32.toByte(), 0x32.toByte(), 0x30.toByte(), 0x31.toByte(), 0x34.toByte(), 0x41.toByte(), 0x34.toByte(), 0x35.toByte(), 0x43.toByte(), 0x30.toByte(), 0x30.toByte(), 0x34.toByte(), 0x30.toByte(), 0x31.toByte(), 0x46.toByte(), 0x30.toByte(), 0x46.toByte(), 0x43.toByte(), 0x41.toByte(), 0x46.toByte(), 0x0d.toByte()
            ),  info = "✅此指令是常见指令",
            desc = "",
            index = 2,
            value = 0,
            isDef = false, subTitle = "", remark = "", isChecked = false, isOpen = true),
        TowerBmsBusModelItem(title = "放电MOS开关使不能",
            command = "discharge-mos-off", hvalue = byteArrayOf(
                0x7e.toByte(), 0x32.toByte(), 0x32.toByte(), 0x30.toByte(), 0x31.toByte(), 0x34.toByte(), 0x41.toByte(), 0x34.toByte(), 0x35.toByte(), 0x43.toByte(), 0x30.toByte(), 0x30.toByte(), 0x34.toByte(), 0x30.toByte(), 0x31.toByte(), 0x30.toByte(), 0x36.toByte(), 0x46.toByte(), 0x43.toByte(), 0x42.toByte(), 0x46.toByte(), 0x0d.toByte()
            ),  info = "✅此指令是常见指令，但是为避免误操作请保证前30秒没有在行驶中",
            desc = "",
            index = 3,
            value = 0,
            isDef = false, subTitle = "", remark = "", isChecked = false, isOpen = false),
        TowerBmsBusModelItem(title = "均衡开关使能",
            command = "equilibrium-mos-on", hvalue = byteArrayOf(
                0x7e.toByte(), 0x32.toByte(), 0x32.toByte(), 0x30.toByte(), 0x31.toByte(), 0x34.toByte(), 0x41.toByte(), 0x38.toByte(), 0x31.toByte(), 0x38.toByte(), 0x30.toByte(), 0x30.toByte(), 0x38.toByte(), 0x30.toByte(), 0x31.toByte(), 0x30.toByte(), 0x33.toByte(), 0x30.toByte(), 0x30.toByte(), 0x33.toByte(), 0x32.toByte(), 0x46.toByte(), 0x43.toByte(), 0x30.toByte(), 0x34.toByte(), 0x0d.toByte()
            ),
            info = "", desc = "控制电池是否执行均衡", index = 4, value = 1, isDef = false,
            subTitle = "", remark = "", isChecked = false, isOpen = true),
        TowerBmsBusModelItem(title = "均衡开关使不能",
            command = "equilibrium-mos-off", hvalue = byteArrayOf(
                0x7e.toByte(), 0x32.toByte(), 0x32.toByte(), 0x30.toByte(), 0x31.toByte(), 0x34.toByte(), 0x41.toByte(), 0x38.toByte(), 0x31.toByte(), 0x38.toByte(), 0x30.toByte(), 0x30.toByte(), 0x38.toByte(), 0x30.toByte(), 0x31.toByte(), 0x30.toByte(), 0x33.toByte(), 0x30.toByte(), 0x37.toByte(), 0x44.toByte(), 0x30.toByte(), 0x46.toByte(), 0x42.toByte(), 0x45.toByte(), 0x45.toByte(), 0x0d.toByte()
            ),
            info = "", desc = "控制电池是否执行均衡", index = 5, value = 1, isDef = false,
            subTitle = "", remark = "", isChecked = false, isOpen = false),
        TowerBmsBusModelItem(title = "", command = "charging-match-flag-on", hvalue = byteArrayOf(
            0x7e.toByte(), 0x32.toByte(), 0x32.toByte(), 0x30.toByte(), 0x31.toByte(), 0x34.toByte(), 0x41.toByte(), 0x38.toByte(), 0x42.toByte(), 0x38.toByte(), 0x30.toByte(), 0x30.toByte(), 0x38.toByte(), 0x30.toByte(), 0x31.toByte(), 0x32.toByte(), 0x41.toByte(), 0x30.toByte(), 0x30.toByte(), 0x30.toByte(), 0x31.toByte(), 0x46.toByte(), 0x42.toByte(), 0x45.toByte(), 0x37.toByte(), 0x0d.toByte()
            ),  info = "",
            desc = "如果您使用的不是带有485通讯的专用充电器无需操作此",
            index = 6,
            value = 2,
            isDef = true, subTitle = "", remark = "", isChecked = false, isOpen = true),
        TowerBmsBusModelItem(title = "", command = "charging-match-flag-off", hvalue = byteArrayOf(
            0x7e.toByte(), 0x32.toByte(), 0x32.toByte(), 0x30.toByte(), 0x31.toByte(), 0x34.toByte(), 0x41.toByte(), 0x38.toByte(), 0x42.toByte(), 0x38.toByte(), 0x30.toByte(), 0x30.toByte(), 0x38.toByte(), 0x30.toByte(), 0x31.toByte(), 0x32.toByte(), 0x41.toByte(), 0x30.toByte(), 0x30.toByte(), 0x30.toByte(), 0x30.toByte(), 0x46.toByte(), 0x42.toByte(), 0x45.toByte(), 0x38.toByte(), 0x0d.toByte()
            ),  info = "",
            desc = "如果您使用的不是带有485通讯的专用充电器无需操作此",
            index = 7,
            value = 2,
            isDef = true, subTitle = "", remark = "", isChecked = false, isOpen = false),
        TowerBmsBusModelItem(title = "", command = "clear-warning", hvalue = byteArrayOf(
            0x7e.toByte(), 0x32.toByte(), 0x32.toByte(), 0x30.toByte(), 0x31.toByte(), 0x34.toByte(), 0x41.toByte(), 0x38.toByte(), 0x42.toByte(), 0x38.toByte(), 0x30.toByte(), 0x30.toByte(), 0x38.toByte(), 0x30.toByte(), 0x31.toByte(), 0x32.toByte(), 0x35.toByte(), 0x31.toByte(), 0x43.toByte(), 0x38.toByte(), 0x34.toByte(), 0x46.toByte(), 0x42.toByte(), 0x44.toByte(), 0x34.toByte(), 0x0d.toByte()
            ),  info = "", desc = "用于取消电池的告警信息，快速启用充放功能等",
            index = 8, value = 2, isDef = true, subTitle = "", remark = "", isChecked = false, isOpen = null),
        TowerBmsBusModelItem(title = "", command = "shutdown", hvalue = byteArrayOf(
            0x7e.toByte(), 0x32.toByte(), 0x32.toByte(), 0x30.toByte(), 0x31.toByte(), 0x34.toByte(), 0x41.toByte(), 0x34.toByte(), 0x35.toByte(), 0x43.toByte(), 0x30.toByte(), 0x30.toByte(), 0x34.toByte(), 0x30.toByte(), 0x31.toByte(), 0x30.toByte(), 0x43.toByte(), 0x46.toByte(), 0x43.toByte(), 0x42.toByte(), 0x32.toByte(), 0x0d.toByte()
            ),  info = "", desc = "请先确保您有处理BMS启动困难问题的能力",
            index = 9,
            value = 3,
            isDef = true, isSetting = true, subTitle = "", remark = "", isChecked = false, isOpen = null),
        TowerBmsBusModelItem(hvalue = byteArrayOf(
            0x7e.toByte(), 0x32.toByte(), 0x32.toByte(), 0x30.toByte(), 0x31.toByte(), 0x34.toByte(), 0x41.toByte(), 0x34.toByte(), 0x35.toByte(), 0x43.toByte(), 0x30.toByte(), 0x30.toByte(), 0x34.toByte(), 0x30.toByte(), 0x31.toByte(), 0x30.toByte(), 0x46.toByte(), 0x46.toByte(), 0x43.toByte(), 0x41.toByte(), 0x46.toByte(), 0x0d.toByte()
            ),  title = "", command = "factory-settings", info = "",
            desc = "如果您不是专业电池专家请勿触碰此选项，可能导致电池无法使用或照成危险",
            index = 10,
            value = 3,
            isDef = true, isSetting = true, subTitle = "", remark = "", isChecked = false, isOpen = null),
        TowerBmsBusModelItem(title = "充电MOS开关使能", index = 11, command = "charging-mos-on", hvalue = byteArrayOf(
            0xef.toByte(), 0x01.toByte(), 0xa0.toByte(), 0x02.toByte(), 0xf0.toByte(), 0x00.toByte(), 0xfe.toByte(), 0x6d.toByte(), 0x16.toByte()
        ),  info = "✅此指令是常见指令",
            desc = "通过此可以设置电池的充电功能，通常是限制充电只允许1分钟内",
            isDef = true, value = 0, subTitle = "充电开关", remark = "", isChecked = false, isOpen = true),
        TowerBmsBusModelItem(title = "充电MOS开关使不能", index = 12, command = "charging-mos-off", hvalue = byteArrayOf(
            0xef.toByte(), 0x01.toByte(), 0xa0.toByte(), 0x02.toByte(), 0x0f.toByte(), 0x00.toByte(), 0xff.toByte(), 0x4e.toByte(), 0x16.toByte()
        ),  info = "✅此指令是常见指令，需避免当前无电源与负载接入",
            desc = "通过此可以设置电池的充电功能，通常是限制充电只允许1分钟内",
            isDef = true, value = 0, subTitle = "充电开关", remark = "", isChecked = false, isOpen = false),
        TowerBmsBusModelItem(title = "放电MOS开关使能", index = 13, command = "discharge-mos-on", hvalue = byteArrayOf(
            0xef.toByte(), 0x01.toByte(), 0xa0.toByte(), 0x02.toByte(), 0x00.toByte(), 0xf0.toByte(), 0xfe.toByte(), 0x6d.toByte(), 0x16.toByte()
        ),  info = "✅此指令是常见指令",
            desc = "",
            isDef = true, value = 0, subTitle = "放电开关", remark = "", isChecked = false, isOpen = true),
        TowerBmsBusModelItem(title = "放电MOS开关使不能", index = 14, command = "discharge-mos-off", hvalue = byteArrayOf(
            0xef.toByte(), 0x01.toByte(), 0xa0.toByte(), 0x02.toByte(), 0x00.toByte(), 0x0f.toByte(), 0xff.toByte(), 0x4e.toByte(), 0x16.toByte()
        ),  info = "✅此指令是常见指令，但是为避免误操作请保证前30秒没有在行驶中",
            desc = "",
            isDef = true, value = 0, subTitle = "放电开关", remark = "", isChecked = false, isOpen = false),
        TowerBmsBusModelItem(title = "均衡开关使能",
            desc = "控制电池是否执行均衡",
            index = 15, command = "equilibrium-mos-on", hvalue = byteArrayOf(
                0xef.toByte(), 0x01.toByte(), 0x90.toByte(), 0x09.toByte(), 0x00.toByte(), 0x6e.toByte(), 0x00.toByte(), 0x02.toByte(), 0x04.toByte(), 0x3f.toByte(), 0xfa.toByte(), 0x00.toByte(), 0x40.toByte(), 0xfd.toByte(), 0x79.toByte(), 0x16.toByte()
            ),
            info = "", isDef = false, value = 1, subTitle = "均衡开关", remark = "", isChecked = false, isOpen = true),
        TowerBmsBusModelItem(title = "均衡开关使不能",
            desc = "控制电池是否执行均衡",
            index = 16, command = "equilibrium-mos-off", hvalue = byteArrayOf(
                0xef.toByte(), 0x01.toByte(), 0x90.toByte(), 0x09.toByte(), 0x00.toByte(), 0x6e.toByte(), 0x00.toByte(), 0x02.toByte(), 0x04.toByte(), 0x3e.toByte(), 0xfa.toByte(), 0x00.toByte(), 0x40.toByte(), 0xfd.toByte(), 0x7a.toByte(), 0x16.toByte()
            ),
            info = "", isDef = false, value = 1, subTitle = "均衡开关", remark = "", isChecked = false, isOpen = false),
        TowerBmsBusModelItem(title = "充电匹配使能",
            index = 17, command = "charging-match-flag-on", hvalue = byteArrayOf(
                0xef.toByte(), 0x01.toByte(), 0x90.toByte(), 0x09.toByte(), 0x00.toByte(), 0x6e.toByte(), 0x00.toByte(), 0x02.toByte(), 0x04.toByte(), 0x7e.toByte(), 0xfa.toByte(), 0x02.toByte(), 0x60.toByte(), 0xfd.toByte(), 0x18.toByte(), 0x16.toByte()
            ),
            info = "",
            desc = "如果您使用的不是带有485通讯的专用充电器无需操作此",
            isDef = true, value = 2, subTitle = "匹配充电", remark = "", isChecked = false, isOpen = true),
        TowerBmsBusModelItem(title = "充电匹配使不能",
            index = 18, command = "charging-match-flag-off", hvalue = byteArrayOf(
                0xef.toByte(), 0x01.toByte(), 0x90.toByte(), 0x09.toByte(), 0x00.toByte(), 0x6e.toByte(), 0x00.toByte(), 0x02.toByte(), 0x04.toByte(), 0x3e.toByte(), 0xfa.toByte(), 0x02.toByte(), 0x60.toByte(), 0xfd.toByte(), 0x58.toByte(), 0x16.toByte()
            ),
            info = "",
            desc = "如果您使用的不是带有485通讯的专用充电器无需操作此",
            isDef = true, value = 2, subTitle = "匹配充电", remark = "", isChecked = false, isOpen = false),
        TowerBmsBusModelItem(title = "解除一级告警",
            desc = "用于取消电池的告警信息，快速启用充放功能等",
            index = 19, command = "clear-warning", hvalue = byteArrayOf(
                0xef.toByte(), 0x01.toByte(), 0x05.toByte(), 0x01.toByte(), 0xf0.toByte(), 0xff.toByte(), 0x09.toByte(), 0x16.toByte()
            ),
            info = "", isDef = true, value = 2, subTitle = "", remark = "", isChecked = false, isOpen = null),
        TowerBmsBusModelItem(title = "", index = 20, command = "shutdown", hvalue = byteArrayOf(
            0xef.toByte(), 0x01.toByte(), 0xa1.toByte(), 0x01.toByte(), 0xf0.toByte(), 0xfe.toByte(), 0x6d.toByte(), 0x16.toByte()
        ),  info = "",
            desc = "通过此可以设置电池的休眠功能，经我们测试了数十款保护板，发现部分批次电池有可能导致BMS开机困难，请先确保您有处理此问题的能力",
            isDef = true, isSetting = true, value = 3, subTitle = "", remark = "", isChecked = false, isOpen = null),
        TowerBmsBusModelItem(title = "", index = 86, command = "one-configuration", hvalue = byteArrayOf(
            0xef.toByte(), 0x01.toByte(), 0x90.toByte(), 0x09.toByte(), 0x00.toByte(), 0x6e.toByte(), 0x00.toByte(), 0x02.toByte(), 0x04.toByte(), 0x20.toByte(), 0xf1.toByte(), 0x02.toByte(), 0x20.toByte(), 0xfd.toByte(), 0xbf.toByte(), 0x16.toByte()
        ),  info = "",
            desc = "一键配置到普通用户电池的状态 如充电匹配/休眠等",
            isDef = true, isSetting = false, value = 3, subTitle = "", remark = "", isChecked = false, isOpen = null),
        TowerBmsBusModelItem(title = "恢复出厂设置",
            index = 21, command = "factory-settings", hvalue = byteArrayOf(
                0xef.toByte(), 0x01.toByte(), 0xa3.toByte(), 0x01.toByte(), 0xf0.toByte(), 0xfe.toByte(), 0x6b.toByte(), 0x16.toByte()
            ),
            info = "", desc = "如果您不是专业电池专家请勿触碰此选项，可能导致电池无法使用或照成危险",
            isDef = true, isSetting = true, value = 3, subTitle = "", remark = "", isChecked = false, isOpen = null),
        TowerBmsBusModelItem(title = "", info = "",
            desc = "如果您不是专业电池专家请勿触碰此选项，可能导致电池无法使用或照成危险",
            index = 99, command = "parameter-settings", hvalue = null,
            isDef = false, value = 3, subTitle = "参数设置", remark = "", isChecked = false, isOpen = null),
        TowerBmsBusModelItem(title = "", info = "",
            desc = "如果您不正确的配置可能会导致主板无法开机，或电池性能受损",
            index = 100, command = "parameter-settings-sub@routine", hvalue = null,
            isDef = false, value = 3, subTitle = "", remark = "", isChecked = false, isOpen = null),
        TowerBmsBusModelItem(title = "", info = "",
            desc = "如果您不是专业电池专家请勿触碰此选项，可能导致电池无法使用或照成危险",
            index = 101, command = "parameter-settings-sub@voltage", hvalue = null,
            isDef = false, value = 3, subTitle = "", remark = "", isChecked = false, isOpen = null),
        TowerBmsBusModelItem(title = "", info = "",
            desc = "不正确的参数可能导致损坏主板或损伤电池或绝缘膜击穿导致热失控",
            index = 102, command = "parameter-settings-sub@current", hvalue = null,
            isDef = false, value = 3, subTitle = "", remark = "", isChecked = false, isOpen = null),
        TowerBmsBusModelItem(title = "", info = "",
            desc = "不正确的参数可能导致损坏或电池起火或爆炸",
            index = 103, command = "", hvalue = null,
            isDef = false, value = 3, subTitle = "", remark = "", isChecked = false, isOpen = null),
        TowerBmsBusModelItem(title = "", info = "",
            desc = "通常只有更换了全新的电芯需要处理此数据",
            index = 105, command = "",
            isDef = false, value = 2, subTitle = "", remark = "", isChecked = false, isOpen = null, hvalue = byteArrayOf(
                0xef.toByte(), 0x01.toByte(), 0xcb.toByte(), 0x08.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0xff.toByte(), 0x2c.toByte(), 0x16.toByte()
            )),
        TowerBmsBusModelItem(title = "", info = "", index = 99999, command = "parameter-dev-send", hvalue = null,
            desc = "如果您不是专业电池专家请勿触碰此选项，可能导致电池无法使用或照成危险",
            isDef = false, value = 3, subTitle = "", remark = "", isChecked = false, isOpen = null),
        TowerBmsBusModelItem(title = "", info = "", index = 999999, command = "parameter-dev-send", hvalue = null,
            desc = "如果您不是专业电池专家请勿触碰此选项，可能导致电池无法使用或照成危险",
            isDef = false, value = 3, subTitle = "", remark = "", isChecked = false, isOpen = null),
    )
}

/**
 * Every item from this factory gets value 3, isDef true, isOpen true, index 0 and empty text
 * fields. Only command and hvalue vary, so entries built here cannot be told apart by index.
 */
private fun makrTowerBmsBusModelItem(command: String, hvalue: ByteArray): TowerBmsBusModelItem {
    // isSetting is not passed, so it takes the constructor's default.
    return TowerBmsBusModelItem(
        title = "",
        command = command,
        subTitle = "",
        value = 3,
        hvalue = hvalue,
        isDef = true,
        info = "",
        desc = "",
        index = 0,
        remark = "",
        isChecked = false,
        isOpen = true
    )
}

/**
 * The default argument 0x04 makes the command "4" when the function is called with no argument.
 */
private fun buildFunction20Item(index: Int = 0x04): TowerBmsBusModelItem {
    // The frame starts empty, and the item below is built from this same array.
    val value = byteArrayOf()
    // computeChecksum comes from BmsBusModelCommandTB and receives the empty frame.
    BmsBusModelCommandTB.computeChecksum(value)
    // The command key is the index written in decimal through the string template. 0x0A becomes
    // "10" and 0x14 becomes "20", not "a" or "14".
    return makrTowerBmsBusModelItem("${index}", value)
}

/**
 * Built once, on the first read of value. The list holds 13 factory items with an empty command
 * and an empty frame, followed by one item per index from 4 to 20, for 30 entries in total.
 */
var mTowerBmsBusModelSeriesJoinSizeComdTb: Lazy<List<TowerBmsBusModelItem>> = lazy {
    // The array literal is converted to a MutableList so the loop below can append to it.
    val array = arrayOf(
        makrTowerBmsBusModelItem("", byteArrayOf()),
        makrTowerBmsBusModelItem("", byteArrayOf()),
        makrTowerBmsBusModelItem("", byteArrayOf()),
        makrTowerBmsBusModelItem("", byteArrayOf()),
        makrTowerBmsBusModelItem("", byteArrayOf()),
        makrTowerBmsBusModelItem("", byteArrayOf()),
        makrTowerBmsBusModelItem("", byteArrayOf()),
        makrTowerBmsBusModelItem("", byteArrayOf()),
        makrTowerBmsBusModelItem("", byteArrayOf()),
        makrTowerBmsBusModelItem("", byteArrayOf()),
        makrTowerBmsBusModelItem("", byteArrayOf()),
        makrTowerBmsBusModelItem("", byteArrayOf()),
        makrTowerBmsBusModelItem("", byteArrayOf()),
    ).toMutableList()
    // The range 0x04..0x14 is inclusive, so it covers 4 through 20 in 17 steps. The items are
    // appended in ascending order, which puts the item for "4" at position 13, right after the
    // placeholders.
    for (i in 0x04..0x14) {
        // Each call builds a fresh item, so no two list positions share an item or a byte array.
        array.add(buildFunction20Item(i))
    }
    // The last expression of the lazy block is its result, so this MutableList is what value
    // returns, typed as List.
    array
}
