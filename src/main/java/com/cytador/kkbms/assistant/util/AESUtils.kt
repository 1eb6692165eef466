/*
 * Wraps javax.crypto AES in CBC mode with PKCS5 padding in three styles that share one cipher
 * setup: Base64 strings for key, IV and ciphertext; raw byte arrays; and UTF-8 text keys fitted to
 * 16 bytes with copyOf. Each call builds a fresh Cipher, so the object keeps no state beyond its
 * constants. Plaintext goes through UTF-8 in both directions. Decryption needs the same key and IV
 * bytes used to encrypt, or doFinal fails or returns garbled text. The formatIv helpers stretch or
 * trim a text IV to a target length.
 */
package com.cytador.kkbms.assistant.util

import android.util.Base64

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.text.Charsets

object AESUtils {

    private const val AES_MODE = "AES/CBC/PKCS5Padding"
    private const val KEY_SIZE = 16   // AES-128 = 16 bytes
    private const val IV_SIZE = 16    // AES block size = 16 bytes

    /**
     * Draws 16 fresh random bytes and Base64-encodes them without line breaks, giving a
     * 24-character string that the Base64 encrypt and decrypt decode back to 16 bytes.
     */
    fun generateRandomKey(): String {
        val bytes = ByteArray(KEY_SIZE)
        SecureRandom().nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    fun generateRandomIV(): String {
        val bytes = ByteArray(IV_SIZE)
        SecureRandom().nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    /**
     * The decoded key length picks AES-128, 192 or 256, and the IV must decode to exactly 16
     * bytes, or init throws.
     */
    fun encrypt(data: String, base64Key: String, base64IV: String): String {
        val keyBytes = Base64.decode(base64Key, Base64.NO_WRAP)
        val ivBytes = Base64.decode(base64IV, Base64.NO_WRAP)

        val cipher = Cipher.getInstance(AES_MODE)
        val secretKey = SecretKeySpec(keyBytes, "AES")
        val ivSpec = IvParameterSpec(ivBytes)

        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec)

        val encrypted = cipher.doFinal(data.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }

    /**
     * Reverses encrypt: the ciphertext is Base64-decoded first, and doFinal also strips the PKCS5
     * padding.
     */
    fun decrypt(base64CipherText: String, base64Key: String, base64IV: String): String {
        val keyBytes = Base64.decode(base64Key, Base64.NO_WRAP)
        val ivBytes = Base64.decode(base64IV, Base64.NO_WRAP)

        val cipher = Cipher.getInstance(AES_MODE)
        val secretKey = SecretKeySpec(keyBytes, "AES")
        val ivSpec = IvParameterSpec(ivBytes)

        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec)

        val decryptedBytes = cipher.doFinal(Base64.decode(base64CipherText, Base64.NO_WRAP))
        return String(decryptedBytes, Charsets.UTF_8)
    }

    /**
     * 랜덤 AES Key(바이트 배열, 16바이트)
     */
    fun generateRandomKeyBin(): ByteArray {
        val key = ByteArray(KEY_SIZE)
        SecureRandom().nextBytes(key)
        return key
    }

    /**
     * 랜덤 IV(바이트 배열, 16바이트)
     */
    fun generateRandomIVBin(): ByteArray {
        val iv = ByteArray(IV_SIZE)
        SecureRandom().nextBytes(iv)
        return iv
    }

    /**
     * AES-CBC 암호화 (바이트 배열 결과)
     */
    fun encrypt(plainText: String, key: ByteArray, iv: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(AES_MODE)
        val keySpec = SecretKeySpec(key, "AES")
        val ivSpec = IvParameterSpec(iv)

        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec)
        // Output length is the UTF-8 byte count rounded up to the next multiple of 16, so an empty
        // string still yields one 16-byte padding block.
        return cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
    }

    /**
     * AES-CBC 복호화 (바이트 배열로 받음)
     */
    fun decrypt(cipherBytes: ByteArray, key: ByteArray, iv: ByteArray): String {
        val cipher = Cipher.getInstance(AES_MODE)
        val keySpec = SecretKeySpec(key, "AES")
        val ivSpec = IvParameterSpec(iv)

        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
        val plain = cipher.doFinal(cipherBytes)
        return String(plain, Charsets.UTF_8)
    }
    fun encryptWithKeyString(
        plainText: String,
        rawKey: String,
        rawIV: String
    ): String {

        // copyOf cuts longer input to 16 bytes and appends zero bytes to shorter input, so a
        // 10-byte key gets 6 zeros and keys sharing their first 16 bytes encrypt alike.
        val keyBytes = rawKey.toByteArray(Charsets.UTF_8).copyOf(KEY_SIZE)  // AES-128 KEY
        val ivBytes = rawIV.toByteArray(Charsets.UTF_8).copyOf(IV_SIZE)     // 16 bytes

        val cipher = Cipher.getInstance(AES_MODE)

        val keySpec = SecretKeySpec(keyBytes, "AES")
        val ivSpec = IvParameterSpec(ivBytes)

        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec)

        val encrypted = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }
    fun decryptWithKeyString(
        base64Encrypted: String,
        rawKey: String,
        rawIV: String
    ): String {

        // Must derive key and IV exactly as encryptWithKeyString does, or the padding check in
        // doFinal fails.
        val keyBytes = rawKey.toByteArray(Charsets.UTF_8).copyOf(KEY_SIZE)
        val ivBytes = rawIV.toByteArray(Charsets.UTF_8).copyOf(IV_SIZE)

        val cipher = Cipher.getInstance(AES_MODE)
        val keySpec = SecretKeySpec(keyBytes, "AES")
        val ivSpec = IvParameterSpec(ivBytes)

        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)

        val encryptedBytes = Base64.decode(base64Encrypted, Base64.NO_WRAP)
        val decrypted = cipher.doFinal(encryptedBytes)

        return String(decrypted, Charsets.UTF_8)
    }
    /**
     * Repeats fallback until the text reaches targetLen, then trims, so ivInput "abc" with
     * fallback "xy" reaches 17 chars after seven appends and is cut to 16.
     */
    fun formatIv(ivInput: String, fallback: String, targetLen: Int = IV_SIZE): ByteArray {
        val sb = StringBuilder(ivInput)

        // fallback으로 자동 채우기
        while (sb.length < targetLen) {
            sb.append(fallback)
        }

        // targetLen을 초과했다면 잘라냄
        val finalIv = if (sb.length > targetLen)
            sb.substring(0, targetLen)
        else
            sb.toString()

        // Length is counted in chars, so the array has targetLen bytes only when every char
        // encodes to one UTF-8 byte.
        return finalIv.toByteArray(Charsets.UTF_8)
    }
    /**
     * Pads and trims like formatIv but returns the text, which suits the rawIV parameter of the
     * KeyString methods.
     */
    fun formatIvText(ivInput: String, fallback: String, targetLen: Int = IV_SIZE): String {
        val sb = StringBuilder(ivInput)
        while (sb.length < targetLen) sb.append(fallback)
        return if (sb.length > targetLen) sb.substring(0, targetLen) else sb.toString()
    }

}
