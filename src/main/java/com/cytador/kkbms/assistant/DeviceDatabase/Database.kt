/*
 * Declares the database helper's version number as a compile-time constant.
 */
package com.cytador.kkbms.assistant.DeviceDatabase

const val DATABASE_HELPER_VERSION = 3
