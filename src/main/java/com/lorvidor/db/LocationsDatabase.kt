/*
 * Keeps server Locations as a JSON array in locations.json in the app's files directory, using
 * Gson. Each getInstance call builds new objects, so reads and writes lock on the LocationsDao
 * class to keep separate instances from interleaving.
 */
package com.lorvidor.db

import android.content.Context
import com.google.gson.Gson
import com.lorvidor.models.Location
import java.io.File

/** The server list, kept as a JSON file in the app's storage. */
class LocationsDatabase private constructor(private val dao: LocationsDao) {

    fun locationsDao() = dao

    companion object {
        fun getInstance(context: Context) = LocationsDatabase(LocationsDao(File(context.filesDir, "locations.json")))
    }
}

class LocationsDao(private val file: File) {
    private val gson = Gson()

    fun getServers(): List<Location> = synchronized(LocationsDao::class) {
        if (file.exists()) gson.fromJson(file.readText(), Array<Location>::class.java).toList() else emptyList()
    }

    fun insertServers(servers: List<Location>) = synchronized(LocationsDao::class) {
        // Appends to what is already stored, so inserting a server twice keeps both copies.
        file.writeText(gson.toJson(getServers() + servers))
    }

    fun deleteServers() = synchronized(LocationsDao::class) { file.delete() }

    fun getRandomServer() = getServers().randomOrNull()
}
