/*
 * Holds composable lambdas as properties of one object, so callers share a single instance of
 * each. Lambdas 1, 3 and 6 draw labels from string resources. Lambda 4 draws a bold heading, and 2
 * and 5 draw nothing. Lambda 7 forwards to the init page body in ComposableSingletonsIndex7.
 */
package com.cytador.kkbms.assistant.ui.initPage

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage
import com.cytador.kkbms.assistant.ui.theme.Typography

internal object ComposableSingletonsIndex {
  /**
   * Only the font style comes from Typography.bodyMedium, and the size is fixed at 16 sp rather
   * than taken from the theme.
   */
  internal val lambda_1: @Composable () -> Unit = {
    Text(text = stringResource(R.string.IDiAccept), color = ColorConfigPage.blank, fontStyle = Typography.bodyMedium.fontStyle, fontSize = 16.sp)
  }

  internal val lambda_2: @Composable () -> Unit = {
  }

  internal val lambda_3: @Composable () -> Unit = {
    Text(text = stringResource(R.string.myBotNot), color = ColorConfigPage.textFocus, fontStyle = Typography.bodyMedium.fontStyle, fontSize = 16.sp)
  }

  /**
   * The RowScope receiver lets this be passed directly as content to a Row-based slot such as a
   * Button.
   */
  internal val lambda_4: @Composable RowScope.() -> Unit = {
    Text(modifier = Modifier.padding(vertical = 4.dp), text = stringResource(R.string.myhelp), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Start)
  }

  internal val lambda_5: @Composable RowScope.() -> Unit = {
  }

  internal val lambda_6: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.IDiAccept), color = Color.White, fontStyle = Typography.bodyMedium.fontStyle, fontSize = 16.sp)
  }

  internal val lambda_7: @Composable (PaddingValues) -> Unit = ComposableSingletonsIndex7
}
