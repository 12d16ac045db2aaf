/*
 * Stores a diagnostic model as a Room row in diagnostic_backlog, with its value map flattened to
 * JSON text. fromModel and toDiagnosticModel convert in either direction through one shared Gson.
 */
package app.persistence

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import app.model2.DiagnosticModel
import com.google.gson.Gson

@Entity(tableName = "diagnostic_backlog")
data class DiagnosticBacklogEntity(
    @ColumnInfo(name = "id")
    @PrimaryKey(autoGenerate = true)
    val id: Long,
    @ColumnInfo(name = "jwt")
    val jwt: String,
    @ColumnInfo(name = "time")
    val time: Long,
    @ColumnInfo(name = "values")
    val values: String,
) {
    fun toDiagnosticModel(): DiagnosticModel {
        // Gson turns JSON numbers in an untyped Map into Double, so a stored 5 comes back as 5.0.
        // The cast is unchecked.
        val map = gson.fromJson(values, Map::class.java) as Map<String, Any>
        return DiagnosticModel(jwt, time, map)
    }

    companion object {
        /**
         * Shared by all rows in both directions, so the stored values text is whatever this
         * default Gson writes for the model's map.
         */
        val gson = Gson()

        fun fromModel(diagnosticModel: DiagnosticModel) : DiagnosticBacklogEntity {
            // Room's autoGenerate treats an id of 0 as unset, so inserting this entity assigns a
            // fresh id.
            return DiagnosticBacklogEntity(
                id = 0L,
                jwt = diagnosticModel.getJwt(),
                time = diagnosticModel.getDate(),
                values = gson.toJson(diagnosticModel.getValues())
            )
        }
    }
}
