/*
 * One slider step: position, id, name, optional description and a plain selected flag.
 */
package com.cytador.kkbms.assistant.ui.config.element

data class SliderStepsCardItem(
    val index: Int,
    val id: String,
    val name: String,
    val describe: String?,
    var selected: Boolean = false,
)
