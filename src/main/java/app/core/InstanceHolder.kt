/*
 * Holds a process-wide MobileApp; reading it before it is set throws.
 */
package app.core

import app.config.MobileApp

class InstanceHolder {

    companion object {
        lateinit var instance: MobileApp
    }

}
