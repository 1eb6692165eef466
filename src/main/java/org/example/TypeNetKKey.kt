package org.example

/** How an online key check ended: the server said yes or no, it could not be reached, the key is malformed, or it was taken offline. */
enum class TypeNetKKey {
    NetSuccess,
    NetFailed,
    KeyNotValid,
    offline,
}
