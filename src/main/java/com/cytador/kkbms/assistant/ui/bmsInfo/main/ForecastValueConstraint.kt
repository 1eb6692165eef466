/*
 * Centres a ConstraintLayout child horizontally between forecastImage's end and the parent's end,
 * 25 dp from each, with its top 30 dp below the image's top.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.main

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

class ForecastValueConstraint(private val forecastImage: ConstrainedLayoutReference) :
    (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.apply {
            start.linkTo(forecastImage.end, 25.dp)
            end.linkTo(parent.end, 25.dp)
            top.linkTo(forecastImage.top, 30.dp)
        }
    }
}
