package app.navigation

import androidx.navigation.NavController
import app.cache.queries.ModuleLambda

/**
 * Navigation callbacks selected by [kind]: a bottom tab (0), an admin user detail (1),
 * a chat room (2) or a post detail (any other kind).
 */
class NavigateAction(private val navController: NavController, private val kind: Int) : (Any?) -> Unit {
    /**
     * For kind 0, id must be a NavTab. For every other kind it must be a String, or a
     * ClassCastException is thrown. Kind 3 and all higher kinds open the same post detail.
     */
    override fun invoke(id: Any?) {
        when (kind) {
            0 -> {
                val tab = id as NavTab
                navController.navigate(tab.route, ModuleLambda(23))
            }
            1 -> navController.navigate(
                "admin_user_detail/${id as String}",
            )
            2 -> navController.navigate(
                "chat_room/${id as String}",
            )
            3 -> navController.navigate(
                "post_detail/${id as String}",
            )
            else -> navController.navigate(
                "post_detail/${id as String}",
            )
        }
    }
}
