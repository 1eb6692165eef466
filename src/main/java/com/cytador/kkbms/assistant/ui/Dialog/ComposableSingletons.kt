/*
 * Keeps ready-made composable content blocks for dialog buttons, mostly RowScope lambdas that each
 * draw one text label. Every nested object holds one lambda, created once when that object is
 * first touched, so the same instance is passed on each composition.
 */
package com.cytador.kkbms.assistant.ui.Dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletons {

    internal object ShowUpdateDialogKt {
        internal val lambda_1 : @Composable() (RowScope.() -> Unit) = {
            Text(text = "立即更新")
        }
    }

    internal object ShowReAppDialogLambdas {
        internal val lambda_1 : @Composable() (RowScope.() -> Unit) = {
            Text(text = "关闭APP并启动")
        }
    }

    internal object ShowCardNFCWritesDataDialogKt {
        internal val lambda_1 : @Composable() (RowScope.() -> Unit) = {
            Text(
                text = when (CardNFCWritesDataDialog.isSuccess.value) {
                    true -> "完成"
                    false -> "取消写入"
                }
            )
        }
    }

    internal object ShowFreeVersionPageKt {
        internal val lambda_1 : @Composable() (RowScope.() -> Unit) = {
            Text(text = "获取完整版")
        }
    }

    internal object ShowConnectDevicesDialogLambdas {
        internal val lambda_1 : @Composable() (RowScope.() -> Unit) = {
            Text(text = "开始连接")
        }
    }

    internal object ShowBtnListDialogLambdas {
        /**
         * Unlike the others, this takes no RowScope receiver and draws nothing.
         */
        internal val lambda_1 : @Composable() (() -> Unit) = {
        }
    }
}
