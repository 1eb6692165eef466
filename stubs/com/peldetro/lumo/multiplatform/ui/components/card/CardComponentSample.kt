// Stand-in for Lumo's card sample (com.peldetro.lumo.multiplatform.ui.components.card), which is
// not served: the one composable that ComposableSingletons$CardKt calls, a plain material3 card.
package com.peldetro.lumo.multiplatform.ui.components.card

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun CardComponentSample() {
    Card(modifier = Modifier.padding(16.dp)) {
        Text(text = "Card", modifier = Modifier.padding(16.dp))
    }
}
