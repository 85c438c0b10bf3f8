package com.syviro

import java.io.File
import org.jetbrains.exposed.sql.Database

/** One SQLite file for the whole run: with a second connection, some calls were seen to reach the first. */
val testDatabase: Database by lazy {
    Database.connect("jdbc:sqlite:${File.createTempFile("test", ".db").path}", "org.sqlite.JDBC")
}
