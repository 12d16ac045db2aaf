/*
 * Resets the app when an API error reports HTTP 401.
 */
package app.util

import app.config.MobileApp
import app.error.ApiErrorException

internal fun Exception.handleUnauthorized(app: MobileApp) {
    if (this is ApiErrorException && statusCode == 401) {
        app.resetApp()
    }
}
