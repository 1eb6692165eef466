// Stand-in for NtpHelper (cn.cqautotest.sunnybeach.util), which is not served: only the member this
// project calls. It asks each host of `hosts` by real SNTP (UDP port 123) at once and takes the
// first answer. The hosts point at this machine.
package cn.cqautotest.sunnybeach.util

import com.instacart.library.truetime.SntpClient
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.selects.select

object NtpHelper {
    var hosts = listOf("127.0.0.1")

    // Epoch ms from the fastest host that answers; -1 when none does.
    suspend fun fetchFastestNTPResponseTime(): Long = coroutineScope {
        val queries = hosts.map { host -> async(Dispatchers.IO) { runCatching { SntpClient.requestTime(host) }.getOrDefault(-1L) } }
        var result = -1L
        val pending = queries.toMutableList()
        while (result <= 0 && pending.isNotEmpty()) {
            val (done, time) = select<Pair<Deferred<Long>, Long>> { pending.forEach { q -> q.onAwait { q to it } } }
            pending.remove(done)
            result = time
        }
        pending.forEach { it.cancel() }
        result
    }
}
