/*
 * Pins a ConstraintLayout child to the parent's top-start corner, shifted 4 dp inward from the
 * start.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.main

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope

object BatteryGeneralStatusCardEdgeConstraint : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.apply {
            start.linkTo(parent.start, 4.dp)
            top.linkTo(parent.top)
        }
    }
}
