// A stand-in of the Minecraft server's API: only what the plug-in calls, for the tests and the start.
package org.bukkit.entity

import org.bukkit.command.CommandSender

class Player(name: String, operator: Boolean) : CommandSender(name, operator)
