package ru.cyvezo.transport.cache.blevcardticket

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The index on number and region is not unique, so repeated numbers within a region are stored as
 * separate rows.
 */
@Entity(tableName = "vcard_ticket", indices = [Index("number", "region")])
data class BleVCardTicketItemDB(
    val number: Int,
    val card: String,
    val time: Long,
    val device: Int,
    val route: String,
    val vehicleNumber: String,
    val vehicleType: Int,
    val ticket: String,
    val region: Int,
    @PrimaryKey(autoGenerate = true)
    val tid: Long = 0
)
