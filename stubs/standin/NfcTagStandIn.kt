// Stand-in for an NFC tag (a device, not rebuilt): an NDEF tag whose content lives in memory.
// `tag` is a real android.nfc.Tag over a plain INfcTag, so Android's own Ndef class reads
// (cachedNdefMessage, ndefRead) and writes (writeNdefMessage) `message`.
package standin

import android.nfc.INfcTag
import android.nfc.NdefMessage
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.os.Binder
import android.os.Bundle
import java.lang.reflect.Proxy

class NfcTagStandIn(@Volatile var message: NdefMessage? = null) {

    private val service = Proxy.newProxyInstance(
        INfcTag::class.java.classLoader, arrayOf(INfcTag::class.java)
    ) { _, method, args ->
        when (method.name) {
            "asBinder" -> Binder()
            "ndefRead" -> message
            "ndefWrite" -> { message = args[1] as NdefMessage; 0 }
            "getTechList" -> intArrayOf(NDEF)
            "getMaxTransceiveLength" -> 253
            "rediscover" -> null
            "transceive" -> null
            else -> when (method.returnType) {
                java.lang.Boolean.TYPE -> true
                Integer.TYPE -> 0
                else -> null
            }
        }
    } as INfcTag

    /** A new Tag on each read, carrying the current message as its cached NDEF content. */
    val tag: Tag
        get() = Tag(
            byteArrayOf(1, 2, 3, 4),
            intArrayOf(NDEF),
            arrayOf(Bundle().apply {
                putParcelable("ndefmsg", message)
                putInt("ndefmaxlength", 1024)
                putInt("ndefcardstate", Ndef::class.java.getField("NDEF_MODE_READ_WRITE").getInt(null))
                putInt("ndeftype", Ndef::class.java.getField("TYPE_2").getInt(null))
            }),
            1, 0L, service
        ).also {
            // Robolectric's ShadowBasicTagTechnology fakes connect() without telling the tag, so
            // the tag comes already connected to NDEF, as connect() would leave it.
            it.setConnectedTechnology(NDEF)
        }

    private companion object {
        const val NDEF = 6 // TagTechnology.NDEF
    }
}
