package com.cytador.kkbms.assistant.ui.config.element

/**
 * isSelected is a plain field, so changing it does not trigger recomposition.
 */
data class SliderStepsCardItem(
    val index: Int,
    val id: String,
    val title: String,
    val popup: String?,
    var isSelected: Boolean = false,
)
