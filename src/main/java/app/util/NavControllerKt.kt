/*
 * Navigates by action id only when the current destination defines that action, so an id unknown
 * there is ignored instead of being passed to navigate.
 */
package app.util

import android.os.Bundle
import androidx.annotation.IdRes
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.Navigator

fun NavController.navigateIfActionExists(
    @IdRes resId: Int,
    args: Bundle? = null,
    navOptions: NavOptions? = null,
    navExtras: Navigator.Extras? = null,
) {
    // A null current destination also skips navigation.
    if (currentDestination?.getAction(resId) != null) {
        navigate(
            resId = resId,
            args = args,
            navOptions = navOptions,
            navigatorExtras = navExtras
        )
    }
}
