/*
 * Handles the character command for players and staff. It checks the sender, then dispatches on
 * the first argument to handlers that read and write per-player, per-slot values through Storage
 * and answer with texts from the messages YAML. Each call builds its own Config, messages YAML and
 * ChatOptions, and storage.createPlayer runs for the sender before any handler. Dispatch goes in
 * stages: core subcommands, then a creation lock on listed field names, then Pugna commands,
 * Attributum commands and plain character fields, with a lost message when nothing matches. The
 * helper methods clear a slot, move or total stat points, and page help or display lists.
 */
package online.dalretix.spigot.characters.commands

import online.dalretix.spigot.characters.libs.ChatOptions
import online.dalretix.spigot.characters.libs.Config
import online.dalretix.spigot.characters.libs.Storage
import online.dalretix.spigot.characters.libs.YAML
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

/**
 * The executor holds no fields. onCommand and each helper build fresh Config and YAML objects on
 * every call, so nothing carries over between commands.
 */
@Suppress("SpellCheckingInspection")
class CharacterCommand : CommandExecutor {

    /**
     * In most branches the result is whatever the final message send returns. After the
     * subcommand, arguments are scanned in any order: an existing player name picks the target and
     * an integer picks a 1-based slot, with later matches replacing earlier ones. Branches that do
     * not return inside the first when fall through to the module stages below it.
     */
    override fun onCommand(sender: CommandSender, cmd: Command, label: String, args: Array<String>): Boolean {

        val config = Config()

        val messages = YAML("messages")

        val chatOptions = ChatOptions(sender)

        // Only players get past this point. Every handler below uses sender.name as the default
        // target.
        if (sender !is Player) return chatOptions.sendMessage(messages.getString("console-disabled"))

        if (!sender.hasPermission("characters.player.use")) return chatOptions.sendMessage(messages.getString("no-permission"))

        val storage = config.storage

        // This runs on every use, before any handler reads the sender's active slot or creation
        // state.
        storage.createPlayer(sender)

        // A bare command shows the first page of player help.
        if (args.isEmpty()) return helpCommand(chatOptions)

        when {

            args[0].equals("help", true) -> {

                if (!sender.hasPermission("characters.player.help")) return chatOptions.sendMessage(messages.getString("no-permission"))

                if (args.size == 1) return helpCommand(chatOptions)

                // A numeric second argument is passed on as the page number, and helpCommand
                // rejects pages outside 1 to the page count. Any other second word is reported as
                // an invalid page.
                if (config.isInteger(args[1])) return helpCommand(chatOptions, args[1].toInt())

                return chatOptions.sendMessage(messages.getString("page-invalid"))

            }

            args[0].equals("staff", true) -> {

                if (!sender.hasPermission("characters.staff.help")) return chatOptions.sendMessage(messages.getString("no-permission"))

                // This uses the same paging as help, but over the staff help list.
                if (args.size == 1) return helpCommand(chatOptions, staff = true)

                if (config.isInteger(args[1])) return helpCommand(chatOptions, args[1].toInt(), true)

                return chatOptions.sendMessage(messages.getString("page-invalid"))

            }

            args[0].equals("reload", true) -> {

                if (!sender.hasPermission("characters.staff.reload")) return chatOptions.sendMessage(messages.getString("no-permission"))

                config.reloadConfig()

                return chatOptions.sendMessage(messages.getString("config-reload"))

            }

            args[0].equals("delete", true) -> {

                if (!sender.hasPermission("characters.staff.delete")) return chatOptions.sendMessage(messages.getString("no-permission"))

                // A setting of zero or less for inactive-days disables deletion, so the command
                // reports that and stops before deleteInactivePlayers is called.
                if (config.getDouble("inactive-days") <= 0) return chatOptions.sendMessage(messages.getString("delete0"))

                storage.deleteInactivePlayers()

                return chatOptions.sendMessage(messages.getString("delete"))

            }

            args[0].equals("clear", true) -> {

                if (!sender.hasPermission("characters.player.clear")) return chatOptions.sendMessage(messages.getString("no-permission"))

                var target = sender.name

                // A slot of -1 marks that no slot number was typed.
                var slot = -1

                // With no extra arguments, the sender's own active slot is cleared. Slots are
                // 0-based, so the message shows slot + 1.
                if (args.size == 1) {

                    slot = storage.getActive(target)

                    clearCommand(storage, target, slot)

                    return chatOptions.sendMessage(messages.getString("slot-reset").replace(":slot:", (slot + 1).toString()))

                }

                // Example: clear <name> 2 sets target to that player and slot to 1. The two
                // arguments may come in either order.
                for (i in 1 until args.size) {

                    if (storage.checkPlayerExists(args[i])) target = args[i]

                    if (config.isInteger(args[i])) slot = args[i].toInt() - 1

                }

                // A typed slot must pass checkSlot, and this check runs before the permission
                // check, so a bad slot is reported even for another player's target.
                if (slot == -1) slot = storage.getActive(target) else if (!config.checkSlot(slot)) return chatOptions.sendMessage(messages.getString("slot-incorrect"))

                // Clearing another player's slot needs the staff permission as well as
                // characters.player.clear.
                if (sender.name != target && !sender.hasPermission("characters.staff.clear")) return chatOptions.sendMessage(messages.getString("no-permission"))

                clearCommand(storage, target, slot)

                if (sender.name != target) chatOptions.sendTargetMessage(target, messages.getString("slot-reset-staff").replace(":name:", target).replace(":slot:", (slot + 1).toString()))

                return chatOptions.attemptMessage(target, messages.getString("slot-reset").replace(":slot:", (slot + 1).toString()))

            }

            args[0].equals("debug", true) -> {

                if (!sender.hasPermission("characters.staff.debug")) return chatOptions.sendMessage(messages.getString("no-permission"))

                // debug needs at least a key or a file name.
                if (args.size == 1) return chatOptions.sendMessage(messages.getString("help"))

                // An argument equal to one of these names (exact, case-sensitive) chooses the
                // file, which defaults to config. Any other argument becomes the key, and the last
                // one wins. Example: debug messages help reads the key help from messages.
                val files = arrayOf("classes", "config", "connection", "messages", "races")

                var file = "config"

                var configItem = ""

                for (i in 1 until args.size) {

                    if (args[i] in files) {

                        file = args[i]

                    } else configItem = args[i]

                }

                return chatOptions.sendMessage(YAML(file).getString(configItem))

            }

            args[0].equals("slot", true) -> {

                if (!sender.hasPermission("characters.player.slot")) return chatOptions.sendMessage(messages.getString("no-permission"))

                // Creation state 1 is the in-progress state set by create, and slot switching is
                // blocked while a player is in it.
                if (config.isCreationEnabled && storage.getCreation(sender.name) == 1.toShort()) return chatOptions.sendMessage(messages.getString("creation-incomplete"))

                // With only one configured slot there is nothing to switch to.
                if (config.getInt("slots") == 1) return chatOptions.sendMessage(messages.getString("slot-singular"))

                if (args.size == 1) return chatOptions.sendMessage(messages.getString("slot"))

                var target = sender.name

                var slot = -1

                for (i in 1 until args.size) {

                    if (storage.checkPlayerExists(args[i])) target = args[i]

                    if (config.isInteger(args[i])) slot = args[i].toInt() - 1

                }

                if (slot == -1) slot = storage.getActive(target) else if (!config.checkSlot(slot)) return chatOptions.sendMessage(messages.getString("slot-incorrect"))

                if (sender.name != target && !sender.hasPermission("characters.staff.slot")) return chatOptions.sendMessage(messages.getString("no-permission"))

                // This makes slot the target's active slot, which later commands use when no slot
                // is typed.
                storage.setActive(target, slot)

                if (sender.name != target) return chatOptions.sendMessage(messages.getString("slot-change-staff"))

                return chatOptions.attemptMessage(target, messages.getString("slot-change"))

            }

            // The creation switch is part of this branch condition. With creation disabled, create
            // does not match here and falls through to the stages after this when.
            args[0].equals("create", true) && config.isCreationEnabled -> {

                if (!sender.hasPermission("characters.player.create")) return chatOptions.sendMessage(messages.getString("no-permission"))

                // Creation works as a per-player state number. State 0 shows the creation page and
                // moves to 1. State 1 checks the fields and moves to 2 once all are filled. State
                // 2 only reports the lock, and any other value does nothing.
                when (storage.getCreation(sender.name)) {

                    0.toShort() -> {

                        for (creation in messages.getStringList("creation-page")) chatOptions.sendMessage(creation)

                        storage.setCreation(sender.name, 1)

                        return true

                    }

                    1.toShort() -> {

                        // Every entry of creation-fields must be filled before creation can
                        // finish. The first unfilled or unknown entry stops the check.
                        val creationFields = config.getStringList("creation-fields")

                        var value: String? = null

                        for (creationField in creationFields) {

                            when {

                                // Each field is read from the module that owns it, tested in this
                                // order: class and race from Pugna, listed attributes from
                                // Attributum, then listed character fields from Characters.
                                config.isPugnaEnabled && (creationField.equals("class", true) || creationField.equals("race", true)) -> {

                                    value = storage.getField("Pugna", sender.name, creationField)

                                    // A field counts as filled unless it reads Empty (in any case)
                                    // or 0. These are the blank values that clearCommand writes.
                                    if (!value.equals("Empty", true) && value != "0") continue

                                    return chatOptions.sendMessage(messages.getString("creation-incomplete"))
                                }

                                config.isAttributumEnabled && config.getStringList("attributum-fields").contains(creationField) -> {

                                    value = storage.getField("Attributum", sender.name, creationField)

                                    if (!value.equals("Empty", true) && value != "0") continue

                                    return chatOptions.sendMessage(messages.getString("creation-incomplete"))

                                }

                                config.getStringList("characters-fields").contains(creationField) -> {

                                    value = storage.getField("Characters", sender.name, creationField)

                                    if (!value.equals("Empty", true) && value != "0") continue

                                    return chatOptions.sendMessage(messages.getString("creation-incomplete"))

                                }

                                else -> return chatOptions.sendMessage(messages.getString("creation-invalid").replace(":field:", creationField))

                            }

                        }

                        // This is reached only when every creation field passed.
                        storage.setCreation(sender.name, 2)

                        return chatOptions.sendMessage(messages.getString("creation-complete"))

                    }

                    2.toShort() -> return chatOptions.sendMessage(messages.getString("creation-locked"))

                    else -> return true

                }

            }

            args[0].equals("unlock", true) -> {

                // Unlocking is staff-only as a whole, so no separate check is made when the target
                // is another player.
                if (!sender.hasPermission("characters.staff.unlock")) return chatOptions.sendMessage(messages.getString("no-permission"))

                var target = sender.name

                var slot = -1

                // Without arguments, unlock resets the sender's own active slot to creation state
                // 0.
                if (args.size == 1) {

                    storage.setCreation(target, 0, storage.getActive(target))

                    return chatOptions.sendMessage(messages.getString("char-unlock"))

                }

                for (i in 1 until args.size) {

                    if (storage.checkPlayerExists(args[i])) target = args[i]

                    if (config.isInteger(args[i])) slot = args[i].toInt() - 1

                }

                if (slot == -1) slot = storage.getActive(target) else if (!config.checkSlot(slot)) return chatOptions.sendMessage(messages.getString("slot-incorrect"))

                // State 0 lets the target run create again from its first step.
                storage.setCreation(target, 0, slot)

                if (sender.name != target) chatOptions.sendMessage(messages.getString("char-unlock-staff").replace(":slot:", (slot + 1).toString()).replace(":name:", target))

                return chatOptions.attemptMessage(target, messages.getString("char-unlock").replace(":slot:", (slot + 1).toString()))

            }

            // Unlike the other subcommands, display is matched case-sensitively.
            args[0] == "display" -> {

                if (!sender.hasPermission("characters.player.display")) return chatOptions.sendMessage(messages.getString("no-permission"))

                var target = sender.name

                var slot = -1

                if (args.size == 1) {

                    slot = storage.getActive(target)

                    return displayCommand(chatOptions, sender.name, "Characters", slot)

                }

                for (i in 1 until args.size) {

                    if (storage.checkPlayerExists(args[i])) target = args[i]

                    if (config.isInteger(args[i])) slot = args[i].toInt() - 1

                }

                if (slot == -1) slot = storage.getActive(target) else if (!config.checkSlot(slot)) return chatOptions.sendMessage(messages.getString("slot-incorrect"))

                // Viewing another player's record needs the .other permission.
                if (sender.name != target && !sender.hasPermission("characters.player.display.other")) return chatOptions.sendMessage(messages.getString("no-permission"))

                return displayCommand(chatOptions, target, "Characters", slot)

            }

            // A first argument naming an existing player selects staff actions on that player. If
            // the second word is not edit, nothing returns here, and control falls through to the
            // later stages.
            storage.checkPlayerExists(args[0]) -> {

                if (args.size == 1) return chatOptions.sendMessage(messages.getString("help"))

                when {

                    args[1].equals("edit", true) -> {

                        if (!sender.hasPermission("characters.staff.edit")) return chatOptions.sendMessage(messages.getString("no-permission"))

                        if (!storage.checkPlayerExists(args[0])) return chatOptions.sendMessage(messages.getString("player-not-exist").replace(":name:", args[0]))

                        if (args.size < 4) return chatOptions.sendMessage(messages.getString("help"))

                        var field = ""

                        var value = ""

                        var module = "Characters"

                        // The field name is resolved against each enabled module in turn, and a
                        // later match replaces an earlier one. A characters-fields match changes
                        // only the field and keeps the module already chosen, which defaults to
                        // Characters.
                        if (config.isPugnaEnabled) {

                            if (args[2].equals("class", true)) {

                                field = "class"

                                module = "Pugna"

                            }

                            if (args[2].equals("race", true)) {

                                field = "race"

                                module = "Pugna"

                            }

                        }

                        if (config.isAttributumEnabled) {

                            for (attribute in config.getStringList("attributum-fields")) {

                                if (args[2].equals(attribute, true)) {

                                    field = attribute

                                    module = "Attributum"

                                }

                            }

                        }

                        for (characterField in config.getStringList("characters-fields")) {

                            if (args[2].equals(characterField, true)) field = characterField

                        }

                        // field stays empty when args[2] names no known field, and that case
                        // answers with help.
                        if (field == "" || module == "") return chatOptions.sendMessage(messages.getString("help"))

                        // Every argument after the field name is joined with single spaces, and
                        // the trailing space is dropped. Example: edit title the old king stores
                        // "the old king".
                        for (i in 3 until args.size) value += "${args[i]} "

                        value = value.dropLast(1)

                        // Staff edits always go to the target's active slot.
                        val slot = storage.getActive(args[0])

                        storage.setField(module, args[0], field, value, slot)

                        if (sender.name != args[0]) chatOptions.sendTargetMessage(args[0], messages.getString("edit-staff").replace(":field:", field).replace(":value:", value).replace(":name:", args[0]))

                        return chatOptions.attemptMessage(args[0], messages.getString("edit").replace(":field:", field).replace(":value:", value))

                    }

                }

            }

        }

        // Once creation has reached state 2, a first word listed in locked-fields (matched
        // ignoring case) is refused before any Pugna, attribute or field handler below can change
        // it.
        if (config.isCreationEnabled && storage.getCreation(sender.name) == 2.toShort()) {

            for (locked in config.getStringList("locked-fields")) {

                if (locked.equals(args[0], true)) return chatOptions.sendMessage(messages.getString("creation-field-locked").replace(":field:", locked))

            }

        }

        // These are the Pugna subcommands. With the module off, these words fall through to the
        // attribute and field stages.
        if (config.isPugnaEnabled) {

            when {

                args[0].equals("stats", true) -> {

                    if (!sender.hasPermission("characters.player.stats")) return chatOptions.sendMessage(messages.getString("no-permission"))

                    var target = sender.name

                    var slot = -1

                    if (args.size == 1) {

                        slot = storage.getActive(target)

                        return displayCommand(chatOptions, sender.name, "Pugna", slot)

                    }

                    for (i in 1 until args.size) {

                        if (storage.checkPlayerExists(args[i])) target = args[i]

                        if (config.isInteger(args[i])) slot = args[i].toInt() - 1

                    }

                    if (slot == -1) slot = storage.getActive(target) else if (!config.checkSlot(slot)) return chatOptions.sendMessage(messages.getString("slot-incorrect"))

                    // Viewing another player's stats needs the .other permission.
                    if (sender.name != target && !sender.hasPermission("characters.player.stats.other")) return chatOptions.sendMessage(messages.getString("no-permission"))

                    return displayCommand(chatOptions, target, "Pugna", slot)

                }

                args[0].equals("race", true) -> {

                    if (!sender.hasPermission("characters.player.race")) return chatOptions.sendMessage(messages.getString("no-permission"))

                    if (args.size == 1) return chatOptions.sendMessage(messages.getString("race"))

                    // Only the exact lowercase list shows the list. Other spellings are scanned
                    // below like any other argument.
                    if (args[1] == "list") return chatOptions.sendMessage(messages.getString("race-list"))

                    val races = YAML("races")

                    var target = sender.name

                    var slot = -1

                    var race = "Empty"

                    for (i in 1 until args.size) {

                        if (storage.checkPlayerExists(args[i])) target = args[i]

                        if (config.isInteger(args[i])) slot = args[i].toInt() - 1

                        // Race names from the Races list match ignoring case, but the list's own
                        // spelling is kept. If several arguments match, the last one wins.
                        for (raceItem in races.getStringList("Races")) {

                            if (args[i].equals(raceItem, true)) race = raceItem

                        }

                    }

                    if (slot == -1) slot = storage.getActive(target) else if (!config.checkSlot(slot)) return chatOptions.sendMessage(messages.getString("slot-incorrect"))

                    // Empty still holds here when no argument matched a configured race.
                    if (race == "Empty") return chatOptions.sendMessage(messages.getString("invalid-race"))

                    if (sender.name != target && !sender.hasPermission("characters.staff.race")) return chatOptions.sendMessage(messages.getString("no-permission"))

                    // The sender also needs the wildcard or the per-race permission for the chosen
                    // race. This applies even when acting on another player.
                    if (!sender.hasPermission("characters.player.race.*") && !sender.hasPermission("characters.player.race.$race")) return chatOptions.sendMessage(messages.getString("no-permission"))

                    storage.setRace(target, race, slot)

                    // The shown race name comes from the race's name key in the races file, not
                    // from the typed argument.
                    if (sender.name != target) chatOptions.sendMessage(messages.getString("race-switch-staff").replace(":race:", races.getString("$race.name")).replace(":slot:", (slot + 1).toString()).replace(":name:", target))

                    return chatOptions.attemptMessage(target, messages.getString("race-switch").replace(":race:", races.getString("$race.name")).replace(":slot:", (slot + 1).toString()))

                }

                args[0].equals("class", true) -> {

                    if (!sender.hasPermission("characters.player.class")) return chatOptions.sendMessage(messages.getString("no-permission"))

                    if (args.size == 1) return chatOptions.sendMessage(messages.getString("class"))

                    if (args[1] == "list") return chatOptions.sendMessage(messages.getString("class-list"))

                    val classes = YAML("classes")

                    var target = sender.name

                    var slot = -1

                    var characterClass = "Empty"

                    for (i in 1 until args.size) {

                        if (storage.checkPlayerExists(args[i])) target = args[i]

                        if (config.isInteger(args[i])) slot = args[i].toInt() - 1

                        // Class names match the Classes list ignoring case, keeping the list's
                        // spelling, and the last match wins.
                        for (classItem in classes.getStringList("Classes")) {

                            if (args[i].equals(classItem, true)) characterClass = classItem
                        }

                    }

                    if (slot == -1) slot = storage.getActive(target) else if (!config.checkSlot(slot)) return chatOptions.sendMessage(messages.getString("slot-incorrect"))

                    if (characterClass == "Empty") return chatOptions.sendMessage(messages.getString("invalid-class"))

                    if (sender.name != target && !sender.hasPermission("characters.staff.class")) return chatOptions.sendMessage(messages.getString("no-permission"))

                    // This is the same per-class permission gate as the one for races.
                    if (!sender.hasPermission("characters.player.class.*") && !sender.hasPermission("characters.player.class.$characterClass")) return chatOptions.sendMessage(messages.getString("no-permission"))

                    storage.setClass(target, characterClass, slot)

                    if (sender.name != target) chatOptions.sendMessage(messages.getString("class-switch-staff").replace(":class:", classes.getString("$characterClass.name")).replace(":slot:", (slot + 1).toString()).replace(":name:", target))

                    return chatOptions.attemptMessage(target, messages.getString("class-switch").replace(":class:", classes.getString("$characterClass.name")).replace(":slot:", (slot + 1).toString()))

                }

                args[0].equals("points", true) -> {

                    if (!sender.hasPermission("characters.player.points")) return chatOptions.sendMessage(messages.getString("no-permission"))

                    if (args.size == 1) return chatOptions.sendMessage(messages.getString("points"))

                    var stat = ""

                    var target = sender.name

                    // number defaults to 1, so points spend <stat> with no number spends one
                    // point.
                    var number = 1

                    for (i in 1 until args.size) {

                        if (config.isInteger(args[i])) number = args[i].toInt()

                        if (storage.checkPlayerExists(args[i])) target = args[i]

                        // The stat must be one of pugna-fields, matched ignoring case, and the
                        // config spelling is kept.
                        for (statItem in config.getStringList("pugna-fields")) {

                            if (statItem.equals(args[i], true)) stat = statItem

                        }

                    }

                    // Acting on another player needs characters.points.staff. This check runs
                    // before the action word is looked at.
                    if (sender.name != target && !sender.hasPermission("characters.points.staff")) return chatOptions.sendMessage(messages.getString("no-permission"))

                    // An unrecognised action word returns nothing here and falls through to the
                    // later stages.
                    when {

                        args[1] == "spend" -> {

                            if (!sender.hasPermission("characters.points.spend")) return chatOptions.sendMessage(messages.getString("no-permission"))

                            // Negative amounts are refused with the same message as an overdrawn
                            // pool.
                            if (number < 0) return chatOptions.sendMessage(messages.getString("points-zero"))

                            if (stat.isEmpty()) return chatOptions.sendMessage(messages.getString("points"))

                            val currentPoints = storage.getPoints(target).toInt()

                            val newPoints = currentPoints - number

                            // Example: with 5 unspent, spending 3 on a stat at 2 leaves the pool
                            // at 2 and the stat at 5. Spending more than the pool is refused
                            // before anything is written.
                            if (newPoints < 0) return chatOptions.sendMessage(messages.getString("points-zero"))

                            storage.setPoints(target, newPoints.toString())

                            // This adds the spent points to the chosen stat.
                            storage.setField("Pugna", target, stat, (storage.getField("Pugna", target, stat).toInt() + number).toString())

                            if (sender.name != target) chatOptions.sendMessage(messages.getString("points-spend-staff").replace(":stat:", stat).replace(":number:", number.toString()).replace(":name:", target))

                            return chatOptions.attemptMessage(target, messages.getString("points-spend").replace(":stat:", stat).replace(":number:", number.toString()))

                        }

                        args[1] == "remove" -> {

                            if (!sender.hasPermission("characters.points.remove")) return chatOptions.sendMessage(messages.getString("no-permission"))

                            if (number < 0) return chatOptions.sendMessage(messages.getString("points-zero"))

                            // getTotalPoints sums only the spent stat values, without the unspent
                            // pool.
                            val currentPoints = getTotalPoints(storage, target)

                            val newPoints = currentPoints - number

                            if (newPoints < 0) return chatOptions.sendMessage(messages.getString("points-zero"))

                            // All spent stat points go back into the unspent pool first, and the
                            // amount removed comes out of that pool. Example: stats 3+2 and 1
                            // unspent, remove 4: the pool becomes 6, then 2.
                            resetPoints(storage, target)

                            val currentUnspentPoints = storage.getPoints(target).toInt()

                            val newUnspentPoints = currentUnspentPoints - number

                            storage.setPoints(target, newUnspentPoints.toString())

                            if (sender.name != target) chatOptions.sendMessage(messages.getString("points-remove-staff").replace(":number:", number.toString()).replace(":name:", target))

                            return chatOptions.attemptMessage(target, messages.getString("points-remove").replace(":number:", number.toString()))

                        }

                        args[1] == "set" -> {

                            if (!sender.hasPermission("characters.points.set")) return chatOptions.sendMessage(messages.getString("no-permission"))

                            if (number < 0) return chatOptions.sendMessage(messages.getString("points-zero"))

                            // This overwrites the unspent pool and leaves stat values as they are.
                            storage.setPoints(target, number.toString())

                            if (sender.name != target) chatOptions.sendMessage(messages.getString("points-set-staff").replace(":number:", number.toString()).replace(":name:", target))

                            return chatOptions.attemptMessage(target, messages.getString("points-set").replace(":number:", number.toString()))

                        }

                        args[1] == "add" -> {

                            if (!sender.hasPermission("characters.points.add")) return chatOptions.sendMessage(messages.getString("no-permission"))

                            val currentPoints = storage.getPoints(target).toInt()

                            val newPoints = currentPoints + number

                            storage.setPoints(target, newPoints.toString())

                            if (sender.name != target) chatOptions.sendMessage(messages.getString("points-add-staff").replace(":number:", number.toString()).replace(":name:", target))

                            return chatOptions.attemptMessage(target, messages.getString("points-add").replace(":number:", number.toString()))

                        }

                    }

                }

            }

        }

        // This is the Attributum stage, reached only if no earlier stage returned.
        if (config.isAttributumEnabled) {

            if (args[0].equals("attributes", true)) {

                if (!sender.hasPermission("characters.player.attributes")) return chatOptions.sendMessage(messages.getString("no-permission"))

                // The attribute list is shown only for exactly two arguments. Other forms show a
                // display.
                if (args.size == 2 && args[1].equals("list", true)) return chatOptions.sendMessage(messages.getString("attributes-list"))

                var target = sender.name

                var slot = -1

                if (args.size == 1) {

                    slot = storage.getActive(target)

                    return displayCommand(chatOptions, sender.name, "Attributum", slot)

                }

                for (i in 1 until args.size) {

                    if (storage.checkPlayerExists(args[i])) target = args[i]

                    if (config.isInteger(args[i])) slot = args[i].toInt() - 1

                }

                if (slot == -1) slot = storage.getActive(target) else if (!config.checkSlot(slot)) return chatOptions.sendMessage(messages.getString("slot-incorrect"))

                if (sender.name != target && !sender.hasPermission("characters.player.attributes.other")) return chatOptions.sendMessage(messages.getString("no-permission"))

                return displayCommand(chatOptions, target, "Attributum", slot)

            }

            // Each configured attribute name also works as a subcommand, matched ignoring case,
            // that views or changes that attribute.
            for (attribute in config.getStringList("attributum-fields")) {

                if (attribute.equals(args[0], true)) {

                    // The sender needs the wildcard or the per-attribute permission.
                    if (!sender.hasPermission("characters.player.attribute.$attribute") && !sender.hasPermission("characters.player.attribute.*")) return chatOptions.sendMessage(messages.getString("no-permission"))

                    var target = sender.name

                    var slot = -1

                    if (args.size == 1) {

                        // The attribute name alone shows the sender's own value in their active
                        // slot.
                        return chatOptions.sendMessage(messages.getString("attribute-view").replace(":attribute:", attribute).replace(":value:", storage.getField("Attributum", target, attribute, storage.getActive(target))))

                    }

                    // operation 0 sets the value, and operation 1 adds to it.
                    var number = 0

                    var operation = 0

                    for (i in 1 until args.size) {

                        if (config.isInteger(args[i])) {

                            number = args[i].toInt()

                            // a signed number changes the current value instead of replacing it
                            if (args[i].contains("+") || args[i].contains("-")) operation = 1

                        }

                        if (storage.checkPlayerExists(args[i])) target = args[i]

                    }

                    // Attribute changes always apply to the target's active slot. Here typed
                    // integers are values, not slot numbers.
                    slot = storage.getActive(target)

                    if (sender.name != target && !sender.hasPermission("characters.staff.attribute")) return chatOptions.sendMessage(messages.getString("no-permission"))

                    // With no number given, the target's value is shown and nothing is stored.
                    if (args.none { config.isInteger(it) }) return chatOptions.sendMessage(messages.getString("attribute-view-staff").replace(":attribute:", attribute).replace(":name:", target).replace(":value:", storage.getField("Attributum", target, attribute, slot)))

                    val currentValue = storage.getField("Attributum", target, attribute).toInt()

                    // Example: with a current value of 10, the argument +3 gives 13, -3 gives 7
                    // and a plain 5 gives 5. With several integers the last value is used, but a
                    // sign on any of them keeps the change relative.
                    val newValue: Int = when (operation) {

                        0 -> number

                        1 -> currentValue + number

                        else -> 0

                    }

                    // checkAttributeValue decides the allowed range, and a result outside it is
                    // not stored.
                    if (!config.checkAttributeValue(newValue)) return chatOptions.sendMessage(messages.getString("attribute-value-incorrect"))

                    storage.setField("Attributum", target, attribute, newValue.toString(), slot)

                    if (sender.name != target) chatOptions.sendMessage(messages.getString("attribute-staff").replace(":name:", target).replace(":attribute:", attribute).replace(":value:", newValue.toString()))

                    return chatOptions.attemptMessage(target, messages.getString("attribute").replace(":attribute:", attribute).replace(":value:", newValue.toString()))

                }

            }

        }

        // Plain character fields are the last stage. Each configured name becomes a subcommand,
        // matched ignoring case, that views or sets the sender's own value.
        val fields = config.getStringList("characters-fields")

        for (field in fields) {

            if (field.equals(args[0], true)) {

                // The sender needs the wildcard or the per-field permission.
                if (!sender.hasPermission("characters.player.field.$field") && !sender.hasPermission("characters.player.field.*")) return chatOptions.sendMessage(messages.getString("no-permission"))

                if (args.size == 1) {

                    return chatOptions.sendMessage(messages.getString("field-view").replace(":field:", field).replace(":value:", storage.getField("Characters", sender.name, field)))

                }

                var value = ""

                // Values are joined the same way as in edit: the arguments after the field name,
                // single-spaced.
                for (i in 1 until args.size) value += "${args[i]} "

                value = value.dropLast(1)

                var allowed = true

                // For a field listed in restricted-fields, the config list stored under the
                // field's own name holds the allowed values. Example: with allowed values North
                // and South, the input south is accepted and saved as south, as typed.
                if (config.getStringList("restricted-fields").contains(field)) {

                    allowed = false

                    for (item in config.getStringList(field)) {

                        if (value.equals(item, true)) allowed = true

                    }

                }

                if (!allowed) return chatOptions.sendMessage(messages.getString("invalid-restricted-input").replace(":field:", field).replace(":value:", value))

                // This always writes the sender's own record. Other players' fields are changed
                // through <name> edit.
                storage.setField("Characters", sender.name, field, value)

                return chatOptions.sendMessage(messages.getString("field-set").replace(":field:", field).replace(":value:", value))

            }

        }

        // This is reached when no stage handled the first word, including fall-throughs from the
        // branches above.
        return chatOptions.sendMessage(messages.getString("lost"))

    }

    /**
     * Resets each name in clear-fields for one slot to its blank value: Empty for character
     * fields, race and class, and 0 for attributes, stats and points. The checks are independent,
     * so a name claimed by several modules is reset in each of them. With creation enabled, the
     * slot also goes back to creation state 0. The slot defaults to the target's active slot, and
     * the method always returns true.
     */
    fun clearCommand(storage: Storage, target: String, slot: Int = storage.getActive(target)): Boolean {

        val config = Config()

        val clearFields = config.getStringList("clear-fields")

        for (currentField in clearFields) {

            // Character fields are reset whether or not any module switch is on.
            if (config.getStringList("characters-fields").contains(currentField)) storage.setField("Characters", target, currentField, "Empty", slot)

            if (config.isAttributumEnabled && config.getStringList("attributum-fields").contains(currentField)) storage.setField("Attributum", target, currentField, "0", slot)

            if (config.isPugnaEnabled) {

                if (currentField.equals("race", true) || currentField.equals("class", true)) storage.setField("Pugna", target, currentField, "Empty", slot)

                if (currentField.equals("points", true)) storage.setPoints(target, "0", slot)

                if (config.getStringList("pugna-fields").contains(currentField)) storage.setField("Pugna", target, currentField, "0", slot)

            }

        }

        if (config.isCreationEnabled) storage.setCreation(target, 0, slot)

        return true

    }

    /**
     * Moves every spent stat point back into the unspent pool for the slot, on top of the points
     * already unspent there.
     */
    fun resetPoints(storage: Storage, target: String, slot: Int = storage.getActive(target)) {

        val config = Config()

        var total = 0

        for (stat in config.getStringList("pugna-fields")) {

            // A stored value that is not a whole number makes toInt throw partway through. Stats
            // zeroed before that point stay zeroed, and the pool is not updated.
            total += storage.getField("Pugna", target, stat, slot).toInt()

            storage.setField("Pugna", target, stat, "0", slot)

        }

        // The pool is written once, after all stats are zeroed.
        storage.setPoints(target, (storage.getPoints(target, slot).toInt() + total).toString(), slot)

    }

    /**
     * Sums the target's stat values over pugna-fields for one slot without changing them, and
     * leaves out the unspent pool. Example: stats of 3 and 2 give 5.
     */
    fun getTotalPoints(storage: Storage, target: String, slot: Int = storage.getActive(target)): Int {

        val config = Config()

        var total = 0

        for (stat in config.getStringList("pugna-fields")) {

            total += storage.getField("Pugna", target, stat, slot).toInt()

        }

        return total

    }

    /**
     * Sends one page of the player or staff help list from the messages file. The page size comes
     * from help-items or staff-help-items, and the page count is the list size divided by it,
     * rounded up. Example: 11 lines at 5 per page gives 3 pages, and page 2 sends entries 5 to 9.
     */
    fun helpCommand(chatOptions: ChatOptions, page: Int = 1, staff: Boolean = false): Boolean {

        val messages = YAML("messages")

        var items = 0

        val pageItems: List<String>

        if (staff) {

            items = messages.getInt("staff-help-items")

            pageItems = messages.getStringList("staff-help-pages")

        } else {

            items = messages.getInt("help-items")

            pageItems = messages.getStringList("help-pages")

        }

        val pages = kotlin.math.ceil(pageItems.size.toDouble() / items)

        // An out-of-range page gets one error line. With an empty list the page count is 0, so
        // every page is out of range.
        if (page > pages || page < 1) {

            chatOptions.sendMessage(messages.getString("page-invalid"))

        } else {

            for (i in (page - 1) * items until page * items) {

                // This stops early on a last page that is not full.
                if (i >= pageItems.size) break

                // A spacer entry sends a blank line. An empty entry sends nothing but still takes
                // one place on the page.
                if (pageItems[i].equals("spacer", true)) {

                    chatOptions.sendMessage("")

                    continue

                }

                if (pageItems[i].equals("empty", true)) continue

                // The placeholders :page: and :pages: are filled with the current page and the
                // rounded-up total.
                chatOptions.sendMessage(pageItems[i].replace(":page:", page.toString()).replace(":pages:", pages.toInt().toString()))

            }

        }

        // This returns true even when the page was invalid.
        return true

    }

    /**
     * Sends the display template for one module: Attributum, Characters or Pugna. Any other module
     * name sends nothing. Spacer lines go out as blank lines through sendMessage, and every other
     * line goes through sendTargetMessage with the target and slot. The method returns true in
     * every case.
     */
    fun displayCommand(chatOptions: ChatOptions, target: String, module: String, slot: Int = 0): Boolean {

        var pageItems: List<String> = arrayListOf()

        when (module) {

            "Attributum" -> pageItems = YAML("messages").getStringList("attributum-display")

            "Characters" -> pageItems = YAML("messages").getStringList("characters-display")

            "Pugna" -> pageItems = YAML("messages").getStringList("pugna-display")

        }

        for (item in pageItems) {

            if (item.equals("spacer", true)) {

                chatOptions.sendMessage("")

                continue

            }

            chatOptions.sendTargetMessage(target, item, slot)

        }

        return true

    }

}
