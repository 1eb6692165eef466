package com.cytador.kkbms.assistant.util.BmsConfig

import androidx.collection.CircularArray

// 扩展方法，将 CircularArray<String> 转换为 List<String>
fun CircularArray<String>.toList(): List<String> {
    val list = ArrayList<String>()
    // Copies first to last, keeping order; an empty array gives an empty list.
    for (i in 0 until size()) {
        list.add(get(i))
    }
    return list
}
