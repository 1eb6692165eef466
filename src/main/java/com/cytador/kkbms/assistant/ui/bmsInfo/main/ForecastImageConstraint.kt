/*
 * Places a ConstraintLayout child 24 dp from the parent's start and directly below the referenced
 * forecastImage element.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.main

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

class ForecastImageConstraint(
    private val forecastImage: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.apply {
            start.linkTo(parent.start, 24.dp)
            // No margin is given here, so the child's top sits flush against the image's bottom.
            top.linkTo(forecastImage.bottom)
        }
    }
}
