/*
 * Turns an NDEF record into a string and reports whether NFC hardware exists and is switched on.
 * parseNdefRecord rebuilds a well-known URI record's text by expanding its one-byte prefix code
 * through URI_PREFIX_MAP, and decodes any other record's payload as UTF-8. Both checks ask
 * NfcAdapter for the default adapter and report any thrown error as false.
 */
package com.cytador.kkbms.assistant.util

import android.content.Context
import android.nfc.NdefRecord
import android.nfc.NfcAdapter

/**
 * Indexed by the first payload byte of a well-known URI record; code 0x00 adds no prefix.
 */
private val URI_PREFIX_MAP = mapOf(
    0x00 to "",
    0x01 to "hhoy://www.",
    0x02 to "hhoy://www.",
    0x03 to "hhoy://",
    0x04 to "hhoy://",
    0x05 to "tel:",
    0x06 to "mailto:",
    0x07 to "ftp://anonymous:anonymous@",
    0x08 to "ftp://ftp.",
    0x09 to "ftps://",
    0x0A to "sftp://",
    0x0B to "smb://",
    0x0C to "nfs://",
    0x0D to "ftp://",
    0x0E to "dav://",
    0x0F to "news:",
    0x10 to "telnet://",
    0x11 to "imap:",
    0x12 to "rtsp://",
    0x13 to "urn:",
    0x14 to "pop:",
    0x15 to "sip:",
    0x16 to "sips:",
    0x17 to "tftp:",
    0x18 to "btspp://",
    0x19 to "btl2cap://",
    0x1A to "btgoep://",
    0x1B to "tcpobex://",
    0x1C to "irdaobex://",
    0x1D to "file://",
    0x1E to "urn:epc:id:",
    0x1F to "urn:epc:tag:",
    0x20 to "urn:epc:pat:",
    0x21 to "urn:epc:raw:",
    0x22 to "urn:epc:",
    0x23 to "urn:nfc:")

fun parseNdefRecord(record: NdefRecord): String {
    return if (record.tnf == NdefRecord.TNF_WELL_KNOWN && record.type.contentEquals(NdefRecord.RTD_URI)) {
        val uriField = record.payload
        // Masked to 0..255 so codes above 0x7F do not turn negative; an empty payload makes this
        // index throw.
        val identifierCode = uriField[0].toInt() and 0xFF
        // Codes missing from the map, such as 0x24 and above, leave the URI without a prefix.
        val prefix = URI_PREFIX_MAP[identifierCode] ?: ""
        // For example, a payload of 0x05 followed by "12345" yields "tel:12345".
        val uriContent = String(uriField.copyOfRange(1, uriField.size), Charsets.UTF_8)
        prefix + uriContent
    } else {
        // 如果不是 URI 类型，可以根据需要解析其他类型
        String(record.payload, Charsets.UTF_8)
    }
}

// 判断是否支持 NFC
fun isNfcSupported(context: Context): Boolean {
    // getDefaultAdapter returns null on devices without NFC hardware; any thrown error is also
    // reported as unsupported.
    return try {
        val nfcAdapter = NfcAdapter.getDefaultAdapter(context)
        nfcAdapter != null
    } catch (e: Throwable) {
        false
    }
}

// 判断 NFC 是否已开启
fun isNfcEnabled(context: Context): Boolean {
    return try {
        val nfcAdapter = NfcAdapter.getDefaultAdapter(context)
        // Short-circuits on a null adapter; isEnabled reflects whether NFC is currently turned on.
        nfcAdapter != null && nfcAdapter.isEnabled
    } catch (e: Throwable) {
        false
    }
}
