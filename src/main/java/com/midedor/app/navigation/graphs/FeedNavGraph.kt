/*
 * Registers the feed list and the post detail destinations, which both use the one FeedViewModel
 * passed in, so the detail screen works from the same state as the list. Tapping a post builds the
 * detail route from its id, and the detail destination reads that id back as a string argument.
 */
package com.midedor.app.navigation.graphs

import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

import com.midedor.app.navigation.Screen
import com.midedor.app.ui.feed.FeedScreen
import com.midedor.app.ui.feed.PostDetailScreen
import com.midedor.app.viewmodel.AuthViewModel
import com.midedor.app.viewmodel.FeedViewModel

fun NavGraphBuilder.feedNavGraph(
    navController: NavController,
    feedViewModel: FeedViewModel,
    authViewModel: AuthViewModel
) {
    composable(Screen.Feed.route) {
        FeedScreen(
            feedViewModel = feedViewModel,
            onPostClick = { postId ->
                navController.navigate(Screen.PostDetail.createRoute(postId))
            },
            authViewModel = authViewModel
        )
    }
    composable(
        route = Screen.PostDetail.route,
        arguments = listOf(
            navArgument("postId") { type = NavType.StringType }
        )
    ) { backStackEntry ->
        val postId = backStackEntry.arguments?.getString("postId") ?: ""
        // Back pops this entry and returns to the destination beneath it, usually the feed that
        // opened it; an absent postId arrives here as an empty string.
        PostDetailScreen(
            postId = postId,
            viewModel = feedViewModel,
            onBackClick = { navController.popBackStack() }
        )
    }
}
