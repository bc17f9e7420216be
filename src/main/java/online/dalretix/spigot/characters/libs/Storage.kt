package online.dalretix.spigot.characters.libs

import org.bukkit.entity.Player
import java.sql.DriverManager

/**
 * The sheets in MariaDB, reached with the settings in connection.yml. A player's row keeps the
 * active slot and when they were last seen; every other value is a field of a module per player
 * and slot. A slot's unspent points are Pugna's "points" field and its creation state is the
 * "state" field of "Creation".
 */
class Storage {

    /**
     * Opens and closes a connection on every call. Returns column 1 of the first row, or null for
     * updates and empty results.
     */
    private fun execute(sql: String, vararg values: Any): String? {

        val connection = YAML("connection")

        val url = "jdbc:mysql://${connection.getString("host")}:${connection.getString("port")}/${connection.getString("database")}"

        DriverManager.getConnection(url, connection.getString("username"), connection.getString("password")).use {

            val statement = it.prepareStatement(sql)

            // JDBC parameters are numbered from 1.
            for (i in values.indices) statement.setObject(i + 1, values[i])

            // False means an update count rather than a result set.
            if (!statement.execute()) return null

            val result = statement.resultSet

            return if (result.next()) result.getString(1) else null

        }

    }

    fun createTables() {

        // A new player starts in slot 0, and inserting them sets seen to now.
        execute("CREATE TABLE IF NOT EXISTS players (name VARCHAR(16) PRIMARY KEY, active INT NOT NULL DEFAULT 0, seen DATETIME NOT NULL DEFAULT NOW())")

        // There is one row per player, slot, module and field, so setField overwrites in place.
        execute("CREATE TABLE IF NOT EXISTS fields (name VARCHAR(16), slot INT, module VARCHAR(16), field VARCHAR(64), value TEXT NOT NULL, PRIMARY KEY (name, slot, module, field))")

    }

    /**
     * A returning player only gets seen refreshed, which keeps them out of the inactive purge.
     */
    fun createPlayer(player: Player) = execute("INSERT INTO players (name) VALUES (?) ON DUPLICATE KEY UPDATE seen = NOW()", player.name)

    fun checkPlayerExists(name: String) = execute("SELECT name FROM players WHERE name = ?", name) != null

    /**
     * An unknown player reads as slot 0.
     */
    fun getActive(name: String) = execute("SELECT active FROM players WHERE name = ?", name)?.toInt() ?: 0

    fun setActive(name: String, slot: Int) = execute("UPDATE players SET active = ? WHERE name = ?", slot, name)

    /**
     * A value never set reads "Empty" for Characters fields, race and class, and "0" for numbers.
     */
    fun getField(module: String, name: String, field: String, slot: Int = getActive(name)): String {

        // For example, Pugna "attack" reads "0" and Pugna "race" reads "Empty".
        val empty = if (module == "Characters" || field == "race" || field == "class") "Empty" else "0"

        return execute("SELECT value FROM fields WHERE name = ? AND slot = ? AND module = ? AND field = ?", name, slot, module, field) ?: empty

    }

    /**
     * The values follow the table's column order: name, slot, module, field, value.
     */
    fun setField(module: String, name: String, field: String, value: String, slot: Int = getActive(name)) = execute("INSERT INTO fields VALUES (?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE value = VALUES(value)", name, slot, module, field, value)

    /**
     * This always reads the active slot. An unset state gives 0, and a non-numeric value throws
     * NumberFormatException.
     */
    fun getCreation(name: String) = getField("Creation", name, "state").toShort()

    fun setCreation(name: String, state: Short, slot: Int = getActive(name)) = setField("Creation", name, "state", state.toString(), slot)

    fun getPoints(name: String, slot: Int = getActive(name)) = getField("Pugna", name, "points", slot)

    fun setPoints(name: String, value: String, slot: Int = getActive(name)) = setField("Pugna", name, "points", value, slot)

    fun setRace(name: String, race: String, slot: Int) = setField("Pugna", name, "race", race, slot)

    fun setClass(name: String, characterClass: String, slot: Int) = setField("Pugna", name, "class", characterClass, slot)

    /**
     * Drops every player last seen more than inactive-days ago, with all of their sheets.
     */
    fun deleteInactivePlayers() = execute("DELETE players, fields FROM players LEFT JOIN fields USING (name) WHERE players.seen < NOW() - INTERVAL ? SECOND", (Config().getDouble("inactive-days") * 86400).toLong())

}
