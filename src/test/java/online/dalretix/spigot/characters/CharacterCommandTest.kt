/*
 * Runs the plug-in end to end. Each test starts the server from a fresh folder with Steve as the
 * only operator, empties both tables, types command lines and compares the printed replies in
 * order. Every reply is prefixed with its receiver's name, so a message to a target player appears
 * next to the reply to the sender. Storage is used directly to seed values and to check what
 * commands stored. An edit to config.yml only counts after a typed reload, because files stay
 * cached until then.
 */
package online.dalretix.spigot.characters

import online.dalretix.spigot.characters.libs.Config
import org.bukkit.Bukkit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.sql.DriverManager

class CharacterCommandTest {

    /**
     * Each test gets a new folder, so the YAML cache, which is keyed by file, never returns
     * another test's config.
     */
    @TempDir
    lateinit var folder: File

    /**
     * A getter, so each use builds its Config after start has set the folder.
     */
    private val storage get() = Config().storage

    private val refused = "You do not have permission to do that."

    @BeforeEach
    fun start() {

        // Steve is the only operator, so staff commands succeed for him and are refused for Alex
        // and Sam.
        Bukkit.start(folder, listOf("Steve"))

        // The tables outlive each test, so both are emptied here; onEnable has just created them
        // if they were missing.
        sql("DELETE FROM players")

        sql("DELETE FROM fields")

    }

    private fun sql(statement: String) {

        // Runs raw SQL outside Storage, to clear tables and to backdate a player's seen time.
        DriverManager.getConnection("jdbc:mysql://localhost:3306/characters", "characters", "characters").use { it.createStatement().execute(statement) }

    }

    /**
     * Types each line at the stand-in server and returns what every receiver was told.
     */
    private fun type(vararg lines: String): List<String> {

        val output = ByteArrayOutputStream()

        val console = System.out

        // CommandSender.sendMessage prints each reply, so capturing standard output collects every
        // receiver's replies in order.
        System.setOut(PrintStream(output, true))

        try {

            lines.forEach(Bukkit::dispatch)

        } finally {

            // Restored in finally, so a failing command cannot leave later output captured.
            System.setOut(console)

        }

        // lines() yields an empty last entry after the final newline, and that entry is dropped
        // here: "Alex: hi" plus a newline gives ["Alex: hi"], and no output gives an empty list.
        return output.toString().lines().dropLast(1)

    }

    private fun configure(from: String, to: String) {

        val config = File(folder, "config.yml")

        // Plain text replacement, so from must match the file exactly; if it does not, the file is
        // left as it was.
        config.writeText(config.readText().replace(from, to))

    }

    @Test
    fun startWritesTheFilesAndTheCommandAnswers() {

        // onEnable copied the five bundled files, and only those, into the empty folder.
        assertEquals(listOf("classes.yml", "config.yml", "connection.yml", "messages.yml", "races.yml"), folder.list()!!.sorted())

        // The bare command answers with the first help page and, as the next check shows, stores
        // Alex's player row.
        assertEquals("Alex: Characters help, page 1 of 3", type("Alex characters")[0])

        assertTrue(storage.checkPlayerExists("Alex"))

    }

    @Test
    fun refusals() {

        assertEquals(listOf("console: Only players can use this command.", "Alex: $refused", "Alex: Unknown command. Type /characters help."), type("console characters", "Alex characters reload", "Alex characters fly"))

    }

    @Test
    fun helpShowsOnePageAtATime() {

        // Page 1 prints 6 lines, heading included.
        assertEquals(6, type("Alex characters help").size)

        val last = type("Alex characters help 3")

        // The last page prints 4 lines, ending with an empty message.
        assertEquals(listOf("Alex: Characters help, page 3 of 3", "Alex: "), listOf(last.first(), last.last()))

        assertEquals(4, last.size)

        // A page past the end, page 0 and a word all get the same answer.
        assertEquals(List(3) { "Alex: That page does not exist." }, type("Alex characters help 4", "Alex characters help 0", "Alex characters help two"))

    }

    @Test
    fun staffHelpIsForStaff() {

        assertEquals("Steve: Staff help, page 2 of 2", type("Steve characters staff 2")[0])

        assertEquals(listOf("Alex: $refused"), type("Alex characters staff"))

    }

    @Test
    fun reloadReadsTheFilesAgain() {

        type("Alex characters slot 3")

        configure("slots: 3", "slots: 1")

        // Slot 2 still works after the edit because the cached config still holds three slots;
        // only after the reload does slot 1 get the single-slot answer.
        assertEquals(listOf("Alex: Your active character slot was changed.", "Steve: The configuration files were read again.", "Alex: There is only one character slot."), type("Alex characters slot 2", "Steve characters reload", "Alex characters slot 1"))

    }

    @Test
    fun deleteDropsInactivePlayersWithTheirSheets() {

        type("Alex characters alias Aldric", "Sam characters")

        // 31 days is past the inactive-days of 30 in the default config.
        sql("UPDATE players SET seen = NOW() - INTERVAL 31 DAY WHERE name = 'Alex'")

        assertEquals(listOf("Steve: Inactive players and their characters were deleted."), type("Steve characters delete"))

        assertFalse(storage.checkPlayerExists("Alex"))

        // With Alex's fields gone, the alias reads the Characters default, Empty.
        assertEquals("Empty", storage.getField("Characters", "Alex", "alias", 0))

        assertTrue(storage.checkPlayerExists("Sam"))

        configure("inactive-days: 30", "inactive-days: 0")

        // Index 1 is the reply to delete, after the reply to reload; with a limit of 0, delete is
        // refused.
        assertEquals("Steve: Set inactive-days above 0 in config.yml before deleting inactive players.", type("Steve characters reload", "Steve characters delete")[1])

    }

    @Test
    fun clearResetsAnotherPlayersSlot() {

        // Slot numbers are typed from one, so these land in stored slot 0.
        type("Alex characters alias Aldric", "Alex characters create", "Alex characters race elf")

        assertEquals(listOf("Steve: Slot 1 of Alex was cleared.", "Alex: Slot 1 was cleared."), type("Steve characters clear Alex 1"))

        assertEquals("Empty", storage.getField("Characters", "Alex", "alias"))

        assertEquals("Empty", storage.getField("Pugna", "Alex", "race"))

        // Clearing also resets the creation state to 0.
        assertEquals(0.toShort(), storage.getCreation("Alex"))

    }

    @Test
    fun debugShowsAValueFromAFile() {

        // Given a file and a path, debug reads that file; given a path alone, it answers 3, the
        // slots value from config.yml.
        assertEquals(listOf("Steve: Hill Dwarf", "Steve: 3"), type("Steve characters debug races Dwarf.name", "Steve characters debug slots"))

    }

    @Test
    fun slotSwitchesTheActiveSlot() {

        // The target is not told when Steve changes the slot for them.
        assertEquals(listOf("Alex: Your active character slot was changed.", "Steve: The active slot was changed."), type("Alex characters slot 3", "Steve characters slot Alex 2"))

        // Typed slot 2 is stored as 1.
        assertEquals(1, storage.getActive("Alex"))

    }

    @Test
    fun slotNumbersAreTypedFromOneAndChecked() {

        type("Alex characters alias Aldric")

        // With three slots, 4 and -1 are both out of range.
        assertEquals(List(2) { "Alex: That slot does not exist." }, type("Alex characters slot 4", "Alex characters clear -1"))

        // Clearing slot 2 leaves the alias in slot 1 in place.
        assertEquals(listOf("Alex: Slot 2 was cleared."), type("Alex characters clear 2"))

        assertEquals("Aldric", storage.getField("Characters", "Alex", "alias", 0))

        // Once creation has started in the active slot, switching slots gets the
        // still-being-created answer.
        assertEquals("Alex: Your character is still being created: set every creation field, then type /characters create.", type("Alex characters create", "Alex characters slot 2").last())

    }

    @Test
    fun createMovesThroughItsThreeStates() {

        assertEquals("Alex: Creating your character:", type("Alex characters create")[0])

        assertEquals(listOf("Alex: Your character is still being created: set every creation field, then type /characters create."), type("Alex characters create"))

        type("Alex characters alias Aldric", "Alex characters age 30", "Alex characters race dwarf")

        // Alias, age and race complete the character; after that, create and race changes are
        // refused.
        assertEquals(listOf("Alex: Your character is complete.", "Alex: Your character is already complete.", "Alex: The race cannot be changed once your character is complete."), type("Alex characters create", "Alex characters create", "Alex characters race human"))

        // The states run 0, then 1 while creating, then 2 when complete.
        assertEquals(2.toShort(), storage.getCreation("Alex"))

        configure("pugna-enabled: true", "pugna-enabled: false")

        // With Pugna disabled, race is still a creation field, but no enabled module owns it.
        assertEquals("Alex: The creation field race belongs to no enabled module.", type("Steve characters reload", "Steve characters unlock Alex", "Alex characters create", "Alex characters create").last())

    }

    @Test
    fun unlockReopensCreation() {

        type("Alex characters")

        // Seeds a complete character directly in the active slot.
        storage.setCreation("Alex", 2.toShort())

        assertEquals(listOf("Steve: Unlocked slot 1 of Alex.", "Alex: Your character's creation was unlocked."), type("Steve characters unlock Alex 1"))

        assertEquals(0.toShort(), storage.getCreation("Alex"))

    }

    @Test
    fun displayFillsTheCardFromTheSlot() {

        type("Alex characters alias Aldric", "Alex characters gender male", "Alex characters race elf")

        // Unset fields show Empty.
        assertEquals(listOf("Alex: Character of Alex", "Alex: Alias: Aldric, age Empty, male", "Alex: Race: Elf, class: Empty", "Alex: Bio: Empty"), type("Alex characters display"))

        // Steve views Alex's empty slot 2, whatever slot is active.
        assertEquals("Steve: Alias: Empty, age Empty, Empty", type("Steve characters display Alex 2")[1])

    }

    @Test
    fun editSetsAnotherPlayersField() {

        type("Alex characters")

        // The player's name comes before edit, and the rest of the line is joined into the value.
        assertEquals(listOf("Steve: Set bio of Alex to tall and dark.", "Alex: Your bio is now tall and dark."), type("Steve characters Alex edit bio tall and dark"))

        type("Steve characters Alex edit race Dwarf", "Steve characters Alex edit wisdom 7")

        // bio, race and wisdom land in the Characters, Pugna and Attributum modules.
        assertEquals(listOf("tall and dark", "Dwarf", "7"), listOf(storage.getField("Characters", "Alex", "bio"), storage.getField("Pugna", "Alex", "race"), storage.getField("Attributum", "Alex", "wisdom")))

        // Editing is refused to non-staff, even on their own sheet.
        assertEquals(listOf("Alex: $refused"), type("Alex characters Alex edit bio short"))

    }

    @Test
    fun statsShowThePugnaCard() {

        type("Alex characters")

        // Seeds unspent points directly; stats not yet set read 0.
        storage.setPoints("Alex", "4")

        assertEquals(listOf("Alex: Stats of Alex", "Alex: Unspent points: 4", "Alex: Attack 0, defence 0, magic 0"), type("Alex characters stats"))

    }

    @Test
    fun raceIsChosenFromTheRacesFile() {

        // Typed names match regardless of case, the reply uses the name from races.yml, and slot 2
        // is stored as 1.
        assertEquals(listOf("Alex: Races: Human, Elf, Dwarf", "Alex: Your character in slot 2 is now a Hill Dwarf.", "Alex: That race does not exist. See /characters race list."), type("Alex characters race list", "Alex characters race dwarf 2", "Alex characters race orc"))

        // The stored value is the race's key, not its display name.
        assertEquals("Dwarf", storage.getField("Pugna", "Alex", "race", 1))

    }

    @Test
    fun classIsChosenFromTheClassesFile() {

        type("Alex characters")

        assertEquals(listOf("Steve: Slot 1 of Alex is now a Mage.", "Alex: Your character in slot 1 is now a Mage."), type("Steve characters class mage Alex"))

        assertEquals("Mage", storage.getField("Pugna", "Alex", "class"))

    }

    @Test
    fun pointsAreAddedSpentRemovedAndSet() {

        type("Alex characters")

        // Staff name the player last, and the player is told as well.
        assertEquals(listOf("Steve: Alex received 6 point(s).", "Alex: You received 6 point(s)."), type("Steve characters points add 6 Alex"))

        // A spend that names no stat gets the usage line.
        assertEquals(listOf("Alex: Spent 3 point(s) on attack.", "Alex: Usage: /characters points <spend | remove | set | add> [number] [stat] [player]"), type("Alex characters points spend 3 attack", "Alex characters points spend 2"))

        type("Alex characters points spend 2 defence", "Steve characters points remove 4 Alex")

        assertEquals(listOf("2", "0"), listOf(storage.getPoints("Alex"), storage.getField("Pugna", "Alex", "attack")))

        // set replaces the count outright.
        type("Steve characters points set 9 Alex")

        assertEquals("9", storage.getPoints("Alex"))

    }

    @Test
    fun pointsNeverGoBelowZero() {

        type("Alex characters")

        val zero = "Points cannot go below zero."

        // With 0 points, spending 1, spending -1, removing 1 and setting -1 are all refused.
        assertEquals(listOf("Alex: $zero", "Alex: $zero", "Steve: $zero", "Steve: $zero"), type("Alex characters points spend 1 attack", "Alex characters points spend -1 attack", "Steve characters points remove 1 Alex", "Steve characters points set -1 Alex"))

    }

    @Test
    fun attributesShowTheCard() {

        type("Alex characters agility 4")

        // Attributes not yet set show 0.
        assertEquals(listOf("Alex: Attributes: strength, agility, wisdom", "Alex: Attributes of Alex", "Alex: Strength 0, agility 4, wisdom 0"), type("Alex characters attributes list", "Alex characters attributes"))

    }

    @Test
    fun attributeIsSetOrChangedInsideItsRange() {

        val outside = "Alex: Attributes stay between 0 and 20."

        // A signed number changes the value and a bare one sets it: 5, then +3 gives 8, then -2
        // gives 6. 21 is above 20, and -7 would give -1, so both are refused.
        assertEquals(listOf("Alex: Your strength is now 5.", "Alex: Your strength is now 8.", "Alex: Your strength is now 6.", "Alex: Your strength is 6.", outside, outside), type("Alex characters strength 5", "Alex characters strength +3", "Alex characters strength -2", "Alex characters strength", "Alex characters strength 21", "Alex characters strength -7"))

        // The target is told of a change but not of a view.
        assertEquals(listOf("Steve: Set strength of Alex to 9.", "Alex: Your strength is now 9.", "Steve: The strength of Alex is 9."), type("Steve characters strength 9 Alex", "Steve characters strength Alex"))

    }

    @Test
    fun fieldIsViewedAndSet() {

        assertEquals(listOf("Alex: Your age is Empty.", "Alex: Your age is now 30.", "Alex: Your age is 30."), type("Alex characters age", "Alex characters age 30", "Alex characters age"))

    }

    @Test
    fun restrictedFieldTakesOnlyItsListedValues() {

        // gender accepts only its configured values, and female is one of them.
        assertEquals(listOf("Alex: Robot is not allowed for gender.", "Alex: Your gender is now female."), type("Alex characters gender Robot", "Alex characters gender female"))

    }

    @Test
    fun anotherPlayerNeedsTheStaffNode() {

        type("Steve characters")

        // Every form that names another player is refused for Alex.
        assertEquals(List(7) { "Alex: $refused" }, type("Alex characters display Steve", "Alex characters stats Steve", "Alex characters attributes Steve", "Alex characters clear Steve", "Alex characters slot Steve 2", "Alex characters strength 5 Steve", "Alex characters race elf Steve"))

        // Steve's active slot is still 0, so the refused slot change stored nothing.
        assertEquals(0, storage.getActive("Steve"))

    }

}
