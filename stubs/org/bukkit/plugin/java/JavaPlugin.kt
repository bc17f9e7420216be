// A stand-in of the Minecraft server's API: only what the plug-in calls, for the tests and the start.
package org.bukkit.plugin.java

import org.bukkit.command.PluginCommand
import java.io.File

abstract class JavaPlugin {

    lateinit var dataFolder: File

    internal val commands = mutableMapOf<String, PluginCommand>()

    open fun onEnable() {}

    fun getCommand(name: String) = commands[name]

    fun saveResource(resourcePath: String, replace: Boolean) {

        val file = File(dataFolder, resourcePath)

        if (file.exists() && !replace) return

        file.parentFile.mkdirs()

        // A missing resource throws NullPointerException here, whereas Bukkit throws
        // IllegalArgumentException.
        javaClass.classLoader.getResourceAsStream(resourcePath)!!.use { resource -> file.outputStream().use { resource.copyTo(it) } }

    }

}
