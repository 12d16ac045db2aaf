package app.model

/**
 * Config value
 *
 * @property version config version.
 * @property values Values of Config.
 */
data class ConfigModel(
        val version: Int?,
        val values: Map<String, Any>?)
