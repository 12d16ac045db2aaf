/*
 * Bundles a jwt string, a date number and a map of named values, exposing them through getters and
 * comparing by all three.
 */
package app.model2

class DiagnosticModel(
    private val jwt: String,
    private val date: Long,
    private val values: Map<String, Any>) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DiagnosticModel) return false

        if (jwt != other.jwt) return false
        if (date != other.date) return false
        // Map equality ignores entry order but compares values with equals, so a boxed Int 1 and a
        // Long 1 make two models unequal.
        if (values != other.values) return false

        return true
    }

    override fun hashCode(): Int {
        var result = jwt.hashCode()
        result = 31 * result + date.hashCode()
        result = 31 * result + values.hashCode()
        return result
    }

    override fun toString(): String {
        return "DiagnosticModel(jwt=$jwt, date=$date, values=$values)"
    }

    fun getDate(): Long {
        return date
    }

    fun getJwt(): String {
        return jwt
    }

    fun getValues(): Map<String, Any> {
        return values
    }



}
