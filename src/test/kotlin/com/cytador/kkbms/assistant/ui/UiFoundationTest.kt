package com.cytador.kkbms.assistant.ui

import com.cytador.kkbms.assistant.registerComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.cytador.kkbms.assistant.ui.Dialog.ShowBtnListDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UiFoundationTest {
    @get:Rule(order = 0)
    val registerActivity = registerComponentActivity()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    @Test
    fun appPageRouteMovesBetweenRoutesAndBack() {
        compose.setContent {
            AppNavigation(
                "home",
                listOf("home", "bms_info_page", "config_page").map { route -> route to { _ -> Text("page:$route") } }
            )
        }
        compose.onNodeWithText("page:home").assertExists()
        compose.runOnIdle { AppPageRoute.ShowBmsInfo() }
        compose.onNodeWithText("page:bms_info_page").assertExists()
        compose.runOnIdle { AppPageRoute.ShowConfigPage() }
        compose.onNodeWithText("page:config_page").assertExists()
        assertEquals("config_page", AppPageRoute.thePage())
        compose.runOnIdle { AppPageRoute.ShowBackPage() }
        compose.onNodeWithText("page:bms_info_page").assertExists()
        assertEquals("bms_info_page", AppPageRoute.thePage())
        compose.runOnIdle { AppPageRoute.ShowHome() }
        compose.onNodeWithText("page:home").assertExists()
        assertEquals("home", NAV_CONTROLLER!!.currentBackStackEntry?.destination?.route)
    }

    @Test
    fun btnListDialogOpensConfirmsAndCloses() {
        val open = mutableStateOf(false)
        val calls = mutableListOf<Triple<String?, Boolean, Boolean>>()
        compose.setContent {
            ShowBtnListDialog(open, mutableStateOf(listOf("高德地图", "百度地图")), mutableStateOf("选择导航")) { c, ok, cancel ->
                calls.add(Triple(c, ok, cancel))
            }
        }
        compose.onAllNodesWithText("选择导航").assertCountEquals(0)
        compose.runOnIdle { open.value = true }
        compose.onNodeWithText("选择导航").assertExists()
        compose.onNodeWithText("百度地图").performClick()
        assertEquals(listOf(Triple<String?, Boolean, Boolean>("百度地图", false, false)), calls)
        // The close icon is the one clickable node without text.
        val noText = SemanticsMatcher("no text") { SemanticsProperties.Text !in it.config }
        compose.onAllNodes(hasClickAction() and noText, useUnmergedTree = true)[1].performClick()
        compose.onAllNodesWithText("选择导航").assertCountEquals(0)
        assertFalse(open.value)
        assertEquals(Triple<String?, Boolean, Boolean>(null, true, false), calls.last())
    }

    @Test
    fun updateIfChangedWritesOnlyAChangedValue() {
        val writes = mutableListOf<String>()
        val state = object : MutableState<String> {
            override var value: String = "a"
                set(v) { writes.add(v); field = v }
            override fun component1() = value
            override fun component2(): (String) -> Unit = { value = it }
        }
        state updateIfChanged "a"
        updateIfChanged(state, "a")
        assertEquals(emptyList<String>(), writes)
        state updateIfChanged "b"
        updateIfChanged(state, "c")
        assertEquals(listOf("b", "c"), writes)
    }
}
