/*
 * Holds one signing certificate's details as strings, including its encoded bytes and SHA-256
 * fingerprint.
 */
package com.cytador.kkbms.assistant.util

data class ApkSignatureInfo(
    val subject: String,
    val issuer: String,
    val serialNumber: String,
    val validFrom: String,
    val validTo: String,
    val algorithm: String,
    val certificateBytes: String,
    val sha256Fingerprint: String
)
