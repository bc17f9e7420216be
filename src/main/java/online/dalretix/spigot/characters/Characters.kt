/*
 * Starts the plug-in: copies each bundled .yml file not yet in the data folder, creates the
 * database tables, then hands the characters command to CharacterCommand.
 */
package online.dalretix.spigot.characters

import online.dalretix.spigot.characters.commands.CharacterCommand
import online.dalretix.spigot.characters.libs.Config
import online.dalretix.spigot.characters.libs.YAML
import org.bukkit.plugin.java.JavaPlugin
import java.io.File

class Characters : JavaPlugin() {

    override fun onEnable() {

        // Set first, because Config and Storage below read their files from this folder.
        YAML.folder = dataFolder

        for (file in arrayOf("classes", "config", "connection", "messages", "races")) {

            if (!File(dataFolder, "$file.yml").exists()) saveResource("$file.yml", false)

        }

        Config().storage.createTables()

        getCommand("characters")?.setExecutor(CharacterCommand())

    }

}
