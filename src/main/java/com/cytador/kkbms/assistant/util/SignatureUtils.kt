/*
 * Reads the running app's own signing certificate and turns it into an ApkSignatureInfo of
 * readable strings. On Android 9 and later the signers come from signingInfo, on older versions
 * from the signatures array, and only the first one is parsed as X.509. Any failure gives null.
 */
package com.cytador.kkbms.assistant.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

fun getApkSignatureInfo(context: Context): ApkSignatureInfo? {
    // Failures such as an empty signer array or a certificate that cannot be parsed are caught, so
    // the caller gets null instead of an exception.
    return runCatching {
        val packageName = context.packageName // 当前 App 包名
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Android 9.0+ 使用 signingInfo 获取签名
            val packageInfo = context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            // This return is non-local because runCatching is inline, so it leaves
            // getApkSignatureInfo with null.
            packageInfo.signingInfo?.apkContentsSigners ?: return null
        } else {
            // Android 9.0以下 使用 signatures 获取签名
            val packageInfo = context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            packageInfo.signatures ?: return null
        }

        // 获取签名证书 (只取第一个签名)
        val signature = signatures[0]
        val factory = CertificateFactory.getInstance("X.509")
        val cert = factory.generateCertificate(ByteArrayInputStream(signature.toByteArray())) as X509Certificate

        // 1. 签名证书原始字节数据 (DER 编码)
        val signatureBytes = cert.encoded
        // Each byte becomes two uppercase hex digits joined by colons; for example, the bytes 0x30
        // and 0x82 give "30:82".
        val signatureHex = signatureBytes.joinToString(":") { "%02X".format(it) }

        // 2. 证书的 SHA-256 指纹
        val publicKeyFingerprint = MessageDigest.getInstance("SHA-256").digest(cert.encoded)
        // The digest covers the whole DER certificate and yields 32 bytes, which is 95 characters
        // with separators.
        val publicKeyFingerprintHex = publicKeyFingerprint.joinToString(":") { "%02X".format(it) }

        // 3. 证书基本信息
        val subject = cert.subjectDN.name
        val issuer = cert.issuerDN.name
        val signatureCert = cert.serialNumber.toString()
        val validityStart = cert.notBefore.toString()
        val validityEnd = cert.notAfter.toString()
        val pkcs1Signature = cert.sigAlgName // 签名算法名称

        ApkSignatureInfo(
            subject=subject,
            issuer=issuer,
            serialNumber=signatureCert,
            validFrom=validityStart,
            validTo=validityEnd,
            algorithm=pkcs1Signature,
            sha256Fingerprint=publicKeyFingerprintHex,
            certificateBytes=signatureHex
        )
    }.getOrNull()
}
