/*
 * Holds a shared, reassignable strings object.
 */
@file:JvmName("StringsKt")

package com.cytador.kkbms.assistant.ui.driverSelect

/**
 * Reading value at once makes lazy build the instance immediately.
 */
var mHomeStrings = lazy { SelectedBtMainStrings() }.value
