/*
 * Room type converters that turn list and time columns into storable text and numbers and back.
 * Each from/to pair mirrors the other, and a null value passes through as null both ways, so a
 * nullable column stays null.
 */
package com.pelmerio.mdm.db

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pelmerio.mdm.db.entities.AppManagement
import com.pelmerio.mdm.db.entities.Server
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

/** Lists are stored as JSON text; times as epoch milliseconds read in the device's zone. */
class PelmerioConverters {
    private val gson = Gson()

    @TypeConverter fun fromStrings(list: List<String>?): String? = list?.let { gson.toJson(it) }
    /**
     * The TypeToken keeps the element type that erasure drops; without it Gson would read a stored
     * Server or AppManagement list back as plain maps.
     */
    @TypeConverter fun toStrings(json: String?): List<String>? = json?.let { gson.fromJson(it, object : TypeToken<List<String>>() {}.type) }
    @TypeConverter fun fromServers(list: List<Server>?): String? = list?.let { gson.toJson(it) }
    @TypeConverter fun toServers(json: String?): List<Server>? = json?.let { gson.fromJson(it, object : TypeToken<List<Server>>() {}.type) }
    @TypeConverter fun fromAppManagement(list: List<AppManagement>?): String? = list?.let { gson.toJson(it) }
    @TypeConverter fun toAppManagement(json: String?): List<AppManagement>? = json?.let { gson.fromJson(it, object : TypeToken<List<AppManagement>>() {}.type) }
    /**
     * The zone is read at each call, so a time written at UTC+2 as 10:00 (08:00Z) and read after a
     * switch to UTC+0 comes back as 08:00.
     */
    @TypeConverter fun fromTime(time: LocalDateTime?): Long? = time?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli()
    @TypeConverter fun toTime(ms: Long?): LocalDateTime? = ms?.let { LocalDateTime.ofInstant(Instant.ofEpochMilli(it), ZoneId.systemDefault()) }
}
