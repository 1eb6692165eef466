/*
 * Places a ConstraintLayout child directly below the referenced title element, its start indented
 * 6 dp from the title's start.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.main

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

class TitleConstraint(private val title: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.apply {
            start.linkTo(title.start, 6.dp)
            top.linkTo(title.bottom)
        }
    }
}
