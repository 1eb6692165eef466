/*
 * Places a ConstraintLayout child horizontally centred in the parent, spanning vertically from 24
 * dp below the parent's top to the description's bottom.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.main

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

class BatteryGeneralStatusDescriptionConstraint(
    private val description: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.apply {
            linkTo(
                start = parent.start,
                top = parent.top,
                end = parent.end,
                bottom = description.bottom,
                topMargin = 24.dp
            )
            // Without this the height would wrap content and be centred between those anchors
            // instead of filling the gap between them.
            height = Dimension.fillToConstraints
        }
    }
}
