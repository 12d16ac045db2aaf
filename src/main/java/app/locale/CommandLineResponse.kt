/*
 * Gson-mapped result of a command run elsewhere, with its exit code, standard output and error
 * output; toString prints all three, including the private errorOutput.
 */
package app.locale

import com.google.gson.annotations.SerializedName

data class CommandLineResponse(
        @SerializedName("resultCode") val resultCode: Int,
        @SerializedName("output") val output: String,
        @SerializedName("errorOutput") private val errorOutput: String
) {
    override fun toString(): String =
            "GpsAugeTabCommandLineResponse(resultCode=$resultCode, output=$output, errorOutput=$errorOutput)"
}
