// A stand-in of the Minecraft server's API: only what the plug-in calls, for the tests and the start.
package org.bukkit.command

import org.bukkit.Bukkit

open class Command(val name: String)

interface CommandExecutor {

    fun onCommand(sender: CommandSender, cmd: Command, label: String, args: Array<String>): Boolean

}

class PluginCommand(name: String) : Command(name) {

    private var executor: CommandExecutor? = null

    fun setExecutor(executor: CommandExecutor?) {

        this.executor = executor

    }

    fun execute(sender: CommandSender, label: String, args: Array<String>) = executor?.onCommand(sender, this, label, args) ?: false

}

/**
 * Anyone who types a command. A node that plugin.yml declares follows its default ("true" for
 * everyone, "op" for operators); a node it does not declare counts as "op".
 */
open class CommandSender(val name: String, private val operator: Boolean) {

    /**
     * A "not op" default gives false here, whereas Bukkit grants it to non-operators.
     */
    fun hasPermission(permission: String) = when (Bukkit.permissions[permission] ?: "op") {

        "true" -> true

        "op" -> operator

        else -> false

    }

    fun sendMessage(message: String) = println("$name: $message")

}
