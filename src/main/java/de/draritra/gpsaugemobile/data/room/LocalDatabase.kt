/*
 * Declares the Room database that stores GPS locations, diagnostic, internal log, DOI in/out and
 * gateway packet rows, and exposes one DAO per backlog table. Room generates the implementation,
 * and callers reach the tables only through these abstract DAO properties.
 */
package de.draritra.gpsaugemobile.data.room

import androidx.room.Database
import androidx.room.RoomDatabase
import app.backlog.DiagnosticBacklogDao
import app.backlog.DoiInBacklogDao
import app.backlog.DoiOutBacklogDao
import app.backlog.GatewayBacklogDao
import app.backlog.LocationBacklogDao
import app.model2.GatewayPacketModel
import app.model2.GpsLocationModel
import app.persistence.DiagnosticBacklogEntity
import app.persistence.DoiInBacklogEntity
import app.persistence.DoiOutBacklogEntity
import app.persistence.InternalLogEntity

/**
 * Changing the entity list or table shapes requires raising the version, and Room refuses to open
 * an older schema unless a migration or fallback is configured.
 */
@Database(
    entities = [GpsLocationModel::class, DiagnosticBacklogEntity::class, InternalLogEntity::class, DoiInBacklogEntity::class, DoiOutBacklogEntity::class, GatewayPacketModel::class],
    version = 6
)
abstract class LocalDatabase : RoomDatabase() {
    abstract val diagnosticBacklogDao: DiagnosticBacklogDao
    abstract val doiInBacklogDao: DoiInBacklogDao
    abstract val doiOutBacklogDao: DoiOutBacklogDao
    abstract val gatewayBacklogDao: GatewayBacklogDao
    abstract val locationBacklogDao: LocationBacklogDao
}
