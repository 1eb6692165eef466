/*
 * Reads the app's log files into entries that each have a level and a title, shows the entries at
 * or above a chosen level, lets the user capture a fresh logcat dump, and writes log text to the
 * public Downloads folder. Parsing runs once, in a block handed to Shake.set, and fills the plain
 * list errorActionListAll. A polling effect copies the entries that pass the level filter into the
 * snapshot list errorActionList, which the LazyColumn renders. The level card changes only
 * theLevel, and the dump button adds to the front of both lists. Exporting goes through
 * exportLogWithDownloadManager, which calls exportLogToDownloads only on API 29 and above.
 */
package com.cytador.kkbms.assistant.ui.config.SubPage

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.elvishew.xlog.XLog
import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.ui.config.ConfigPageStrings
import com.cytador.kkbms.assistant.ui.config.element.DescriptiveBtnItem
import com.cytador.kkbms.assistant.ui.config.element.DescriptiveSwitchItem
import com.cytador.kkbms.assistant.ui.element.AccordionElevatedCard
import com.cytador.kkbms.assistant.ui.element.AccordionElevatedCardItemType
import com.cytador.kkbms.assistant.ui.element.AccordionLogCard
import com.cytador.kkbms.assistant.ui.element.LogCatItem
import com.cytador.kkbms.assistant.util.FsUtil
import com.cytador.kkbms.assistant.util.Shake
import com.cytador.kkbms.assistant.util.dateTimeFormat
import com.cytador.kkbms.assistant.util.dumpLogcat
import kotlinx.coroutines.delay
import java.io.OutputStream

/**
 * Creates a pending Downloads row with the given name and a plain-text type, writes logText into
 * it, then clears the pending flag so the file becomes visible.
 */
fun exportLogToDownloads(context: Context, logText: String, fileName: String) {
    val values = ContentValues().apply {
        put(MediaStore.Downloads.DISPLAY_NAME, fileName)
        put(MediaStore.Downloads.MIME_TYPE, "text/plain")
        // IS_PENDING set to 1 hides the row from other apps while it is being written. It is reset
        // to 0 at the end.
        put(MediaStore.MediaColumns.IS_PENDING, 1)
    }
    val resolver = context.contentResolver
    // The MediaStore.Downloads collection exists only from API 29, which is why the caller checks
    // for Q before calling this. If insert returns null, nothing is written and an exception is
    // thrown.
    val uri = resolver.insert(MediaStore.Downloads.getContentUri("external_primary"), values)
        ?: throw IllegalStateException("MediaStore insert returned null")
    uri?.let {
        resolver.openOutputStream(it)?.use { out: OutputStream ->
            out.write(logText.toByteArray())
            out.flush()
        }
        // The values are cleared so that the update changes only the pending flag.
        values.clear()
        values.put(MediaStore.MediaColumns.IS_PENDING, 0)
        resolver.update(it, values, null, null)
    }
}

// Only exports on API 29 and above
fun exportLogWithDownloadManager(context: Context, logText: String, fileName: String) {
    // Any failure, including the failed insert, is logged with XLog and shows the same failure
    // toast. Below API 29 nothing is written.
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            exportLogToDownloads(context, logText, fileName)
            Toast.makeText(context, "已成功导出($fileName)日志到下载目录", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "导出失败", Toast.LENGTH_SHORT).show()
        }
    } catch (error: Exception) {
        XLog.e("<exportLogWithDownloadManager>", error)
        Toast.makeText(context, "导出失败", Toast.LENGTH_SHORT).show()
    }
}


@Composable
fun ShowLogCat(strings: ConfigPageStrings = ConfigPageStrings()) {
    // The index of each level is its severity, and the filter below compares these indexes.
    val allowLevel = listOf("DEBUG", "INFO", "WARN", "ERROR", "ASSERT")
    val currentContext = LocalContext.current
    // The level starts at WARN, so DEBUG and INFO entries stay hidden until the DEBUG option is
    // picked.
    val theLevel = remember { mutableStateOf("WARN") }
    val errorActionList = remember { SnapshotStateList<LogCatItem>() }
    // Compose does not observe this list, so its changes reach the screen only through the polling
    // copy into errorActionList.
    val errorActionListAll = remember { mutableListOf<LogCatItem>() }
    val logPathList = listOf(
        "Console/log",
        "Console/log.bak",
    )
    remember { Shake.set("ShowLogCat(strings: ConfigPageStrings = ConfigPageStrings())", 50) {
        val currentTimestamp = dateTimeFormat()
        // These hold the state of the entry being built. Lines collect in curLines until the next
        // header arrives, and lines that come before any header get the default values.
        var curLevel = "DEBUG"
        var curTimestamp = currentTimestamp
        var curTitle = "未知"
        val curLines = mutableListOf<String>()
        // Saves the lines collected so far as one LogCatItem.
        fun saveEntry() {
            errorActionListAll.add(
                LogCatItem(
                    level = curLevel,
                    time = curTimestamp,
                    title = curTitle,
                    content = curLines.joinToString("\n")
                )
            )
            curLines.clear()
        }
        logPathList.forEach { logPath ->
            if (FsUtil.existsContext(logPath) && errorActionListAll.size <= 500) {
                val lines = FsUtil.readContextText(logPath).split("\n")
                // An exception stops parsing for the rest of that file only, and the next path is
                // still tried.
                try {
                    lines.forEach { str ->
                        fun callBack(): Boolean {
                            if(errorActionListAll.size >= 500) return false
                            // Lines of asterisks are separators. They are skipped and never join
                            // an entry.
                            if (str.contains("****************************")
                                || str.contains("****************************")) {
                                return true
                            }
                            // A line counts as a header when, after at most five characters, it
                            // has digits and dashes followed by a time-like run of digits, dashes,
                            // colons or dots.
                            if (str.contains(Regex("^.{0,5}[\\d-]+( +)?[\\d-:.]+"))) {
                                if (curLines.isNotEmpty()) {
                                    saveEntry()
                                    curLevel = "DEBUG"
                                    curTimestamp = currentTimestamp
                                    curTitle = "未知"
                                }
                                // If the bracketed timestamp pattern does not match, replace
                                // leaves the whole line as the timestamp.
                                curTimestamp = str.replace("\\[([\\d-]+ [\\d-:.]+)\\].+".toRegex(), "$1")
                                // If no bracketed level is found, the whole line becomes the
                                // level. Such entries fail the allowLevel check in the filter and
                                // are never shown.
                                curLevel = str.replace("^.+? \\[(WARN|ERROR|INFO|DEBUG|ASSERT)\\].+".toRegex(), "$1")
                                // Known prefixes are removed and the name inside the <---…--->
                                // markers is kept through group 1. Bluetooth component tags are
                                // then replaced with short labels.
                                curTitle = str.replace(Regex("^.+? \\[X-LOG\\]|\\d\\d-\\d\\d.+ [A-Z] |   +<-+(.+?)-+>| +#######----> "), "$1")
                                    .replace("<BleWriteRequest>","[ BT写 ] ")
                                    .replace("<BleTaskQueue>","[ BT队列 ] ")
                                    .replace("<BleLogger>","[ BT日志 ] ")
                                    .replace("<BleNotifyRequest>","[ BT订阅 ] ")
                                    .replace("<BleConnectRequest>","[ BT连接 ] ")
                                    .replace("BleDataManager<onConnectSuccess>","[ BT重定向 ] ")
                                    .replace("<BleManager>requiredMtu","[ 设MTU ] ")
                                    .replace("onGattList<Rs485DeviceProbeBluetoothUtil>","[ BT(GATT) ] ")
                            }
                            // The header line is also kept as the first content line of its entry.
                            curLines.add(str)
                            return true
                        }
                        callBack()
                    }
                } catch (ignore: Exception) {
                    // parse errors are ignored
                }
            }
        }
        // The last entry has no header after it, so it is saved here.
        if (curLines.isNotEmpty()) saveEntry()
    } }
    // 定时刷新
    LaunchedEffect(theLevel) {
        while (true) {
            val minLevelIndex = allowLevel.indexOf(theLevel.value)
            val newList = errorActionListAll.filter {
                allowLevel.contains(it.level)
            }.filter{
                allowLevel.indexOf(it.level) >= minLevelIndex
            }
            // The visible list is replaced only when the filtered count differs from its size.
            if (errorActionList.size != newList.size) {
                errorActionList.clear()
                errorActionList.addAll(newList)
            }
            delay(1200)
        }
    }
    // AccordionCard列表
    Spacer(modifier = Modifier.height(10.dp))
    val errorActionDescList = listOf("过滤指定级别的错误日志")
    val itemList = listOf(
        AccordionElevatedCardItemType(
            "警告",
            "过滤警告级别以下的日志"
        ),
        AccordionElevatedCardItemType(
            "错误",
            "过滤错误级别以下的日志"
        ),
        AccordionElevatedCardItemType(
            "DEBUG",
            "开发模式下 全显示"
        ),
    )
    AccordionElevatedCard.show(
        "警告级别过滤",
        errorActionDescList, itemList,
        onSelected = {
            theLevel.value = when(it.name) {
                "错误" -> "ERROR"
                "警告" -> "WARN"
                else -> "DEBUG"
            }
        }
    )
    Spacer(modifier = Modifier.height(10.dp))
    DescriptiveSwitchItem(item = DescriptiveBtnItem(
        "--",
        "取出堆栈信息",
        "立即取出当前程序过去的堆栈信息",
        R.drawable.ic_console,
    )) {
        Toast.makeText(currentContext, "开始抓取运行堆栈 请稍后查看列表", Toast.LENGTH_SHORT).show()
        Shake.set("dumpLogcat() get", 50) {
            val dumpLogcatText = dumpLogcat()
            // The dump gets level ASSERT, the highest index, so it passes every filter.
            val logCatItem = LogCatItem(
                "ASSERT",
                dateTimeFormat(),
                "程序运行堆栈",
                dumpLogcatText
            )
            // Adding to the front of both lists shows the dump at the top at once and keeps it in
            // the source list for later filter passes.
            errorActionList.add(0, logCatItem)
            errorActionListAll.add(0, logCatItem)
        }
    }
    Spacer(modifier = Modifier.height(10.dp))
    LazyColumn(
        modifier = Modifier
            .padding(bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding())
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        try {
            itemsIndexed(
                errorActionList,
                key = { index, item -> item.hashCode() + index + errorActionList.indexOf(item) }) { _, it ->
                AccordionLogCard.show(
                    errorInfo = it,
                )
            }
        } catch (error: Exception) {
            // list building errors are ignored
        }
    }
    Spacer(modifier = Modifier.height(200.dp))
}
