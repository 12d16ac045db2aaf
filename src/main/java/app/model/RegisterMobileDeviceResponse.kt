/*
 * Response pairing an integer deviceId with a jwt string, with no explicit JSON key annotations.
 */
package app.model

data class RegisterMobileDeviceResponse(val deviceId: Int, val jwt: String)
