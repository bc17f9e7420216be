package online.dalretix.spigot.characters.libs

import org.bukkit.Bukkit
import org.bukkit.command.CommandSender

class ChatOptions(private val sender: CommandSender) {

    fun sendMessage(message: String): Boolean {

        sender.sendMessage(message)

        return true

    }

    /**
     * Tells the named player if they are online. Returns true either way.
     */
    fun attemptMessage(target: String, message: String): Boolean {

        Bukkit.getPlayerExact(target)?.sendMessage(message)

        return true

    }

    /**
     * Sends the message to the sender with each placeholder filled from the target's sheet in one
     * slot: ":name:" is the target, ":race:", ":class:", ":points:" and every configured field,
     * attribute and stat are read from storage.
     */
    fun sendTargetMessage(target: String, message: String, slot: Int = Config().storage.getActive(target)): Boolean {

        val config = Config()

        val storage = config.storage

        val placeholders = config.getStringList("characters-fields").map { "Characters" to it } + config.getStringList("attributum-fields").map { "Attributum" to it } + (listOf("race", "class", "points") + config.getStringList("pugna-fields")).map { "Pugna" to it }

        // ":name:" is replaced first, so a configured field called "name" is never read from
        // storage.
        var text = message.replace(":name:", target)

        for ((module, field) in placeholders) {

            // A field listed under two modules is filled from the first one only. For example, an
            // unset ":race:" gives "Empty" and an unset ":attack:" gives "0".
            if (text.contains(":$field:")) text = text.replace(":$field:", storage.getField(module, target, field, slot))

        }

        return sendMessage(text)

    }

}
