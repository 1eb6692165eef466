package com.cytador.kkbms.assistant.util.BmsStore

/**
 * 换绑索引 MMKV 名称
 */
const val DRIVE_BIND_INDEX_MMKV_NAME: String = "drive-bind-index"
