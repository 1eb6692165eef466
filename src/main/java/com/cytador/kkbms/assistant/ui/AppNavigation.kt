package com.cytador.kkbms.assistant.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.createGraph

/** The controller of the shown NavHost; AppPageRoute navigates through it. */
var NAV_CONTROLLER: NavHostController? = null

/**
 * A NavHost over the given routes, started at startDestination. AppNavigation() (beside
 * ComposableSingletonsRouteKt) passes the app's six routes.
 */
@Composable
fun AppNavigation(
    startDestination: String,
    destinations: List<Pair<String, @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit>>
) {
    val navController = rememberNavController()
    NAV_CONTROLLER = navController
    // The graph is built once: a later recomposition with new arguments keeps the back stack.
    val graph = remember(navController) {
        navController.createGraph(startDestination) {
            destinations.forEach { (route, content) ->
                composable(route, content = content)
            }
        }
    }
    NavHost(navController = navController, graph = graph)
}
