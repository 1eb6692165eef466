package com.cytador.kkbms.assistant.util

/**
 * A short place name from reverse-geocoded address parts: city (else province), district,
 * township and street, each once, in that order; the formatted address when all are empty. An
 * empty part may come as "[]" (the server sends an empty array, e.g. no city for Beijing).
 */
fun formatAddressName(
    formattedAddress: String?,
    country: String?,
    province: String?,
    city: String?,
    district: String?,
    township: String?,
    street: String?,
): String? {
    val parts = listOf(city?.takeUnless { it.isEmpty() || it == "[]" } ?: province, district, township, street)
        .filter { !it.isNullOrEmpty() && it != "[]" }
        .distinct()
    return if (parts.isEmpty()) formattedAddress else parts.joinToString("")
}
