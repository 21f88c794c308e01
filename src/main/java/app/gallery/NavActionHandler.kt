/*
 * Wraps a NavController and a fixed routeId as a no-argument callback, which the route builders in
 * this package hand to screens as button actions. Calling it runs the single navigation step
 * mapped to that id: either popping the back stack or navigating to a named route, in some cases
 * with a NavigationCallbacks argument.
 */
package app.gallery

import navigation.NavController
import app.notification.NavigationCallbacks
import kotlin.jvm.functions.Function0

/**
 * A simple callback class for navigation actions.
 *
 * @param navController The navigation controller.
 * @param routeId Selects which navigation action is performed.
 */
class NavActionHandler(
    val navController: NavController,
    val routeId: Int
) : Function0<Unit> {

    override fun invoke() {
        // Ids 0, 3, 4, 5, 8, 12, 15 to 18, 25 and 26 pop the back stack, as does any id not
        // listed, so an unknown id such as 27 goes back rather than failing.
        when (this.routeId) {
            0 -> this.navController.popBackStack()
            1 -> this.navController.navigate("admin_users")
            2 -> this.navController.navigate("admin_posts")
            3 -> this.navController.popBackStack()
            4 -> this.navController.popBackStack()
            5 -> this.navController.popBackStack()
            6 -> this.navController.navigate("login")
            7 -> this.navController.navigate("register")
            8 -> this.navController.popBackStack()
            // Ids 9 to 11 pass their own id to NavigationCallbacks, while ids 13, 14 and 19 pass
            // 15, 17 and 24 instead.
            9 -> this.navController.navigate("chat_list", NavigationCallbacks(9))
            10 -> this.navController.navigate("pending_verification", NavigationCallbacks(10))
            11 -> this.navController.navigate("register", NavigationCallbacks(11))
            12 -> this.navController.popBackStack()
            13 -> this.navController.navigate("pending_verification", NavigationCallbacks(15))
            14 -> this.navController.navigate("feed", NavigationCallbacks(17))
            15 -> this.navController.popBackStack()
            16 -> this.navController.popBackStack()
            17 -> this.navController.popBackStack()
            18 -> this.navController.popBackStack()
            19 -> this.navController.navigate("welcome", NavigationCallbacks(24))
            20 -> this.navController.navigate("admin_dashboard")
            21 -> this.navController.navigate("pin_setup")
            22 -> this.navController.navigate("consultation_request")
            23 -> this.navController.navigate("notification_settings")
            24 -> this.navController.navigate("blocked_users")
            25 -> this.navController.popBackStack()
            26 -> this.navController.popBackStack()

            else -> this.navController.popBackStack()
        }
    }
}
