// A stand-in of the Minecraft server and its API: it loads the plug-in that plugin.yml names and runs
// typed lines as commands, "<player> <command> [args…]" or "console <command> [args…]", printing every
// message with the receiver's name. Operators are named on its command line.
package org.bukkit

import org.bukkit.command.CommandSender
import org.bukkit.command.PluginCommand
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin
import org.yaml.snakeyaml.Yaml
import java.io.File

object Bukkit {

    val permissions = mutableMapOf<String, String>()

    private val players = mutableMapOf<String, Player>()

    private val operators = mutableSetOf<String>()

    private val console = CommandSender("console", true)

    private lateinit var plugin: JavaPlugin

    /**
     * This is case-sensitive, unlike Bukkit's getPlayerExact, which ignores case.
     */
    fun getPlayerExact(name: String) = players[name]

    @Suppress("UNCHECKED_CAST")
    fun start(folder: File, operators: List<String>) {

        val description = Yaml().load<Map<String, Any>>(javaClass.classLoader.getResourceAsStream("plugin.yml"))

        players.clear()

        this.operators.clear()

        this.operators += operators

        permissions.clear()

        for ((node, values) in description["permissions"] as Map<String, Map<String, Any>>) permissions[node] = values["default"].toString()

        plugin = Class.forName(description["main"].toString()).getDeclaredConstructor().newInstance() as JavaPlugin

        plugin.dataFolder = folder

        for (name in (description["commands"] as Map<String, Any>).keys) plugin.commands[name] = PluginCommand(name)

        plugin.onEnable()

    }

    fun dispatch(line: String) {

        val words = line.trim().split(Regex("\\s+"))

        if (words.size < 2) return

        val sender = if (words[0] == "console") console else players.getOrPut(words[0]) { Player(words[0], words[0] in operators) }

        plugin.getCommand(words[1])?.execute(sender, words[1], words.drop(2).toTypedArray()) ?: sender.sendMessage("Unknown command: ${words[1]}")

    }

}

fun main(args: Array<String>) {

    Bukkit.start(File("server/plugins/Characters"), args.toList())

    generateSequence(::readLine).forEach(Bukkit::dispatch)

}
