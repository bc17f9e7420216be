package online.dalretix.spigot.characters.libs

class Config : YAML("config") {

    val storage = Storage()

    val isCreationEnabled get() = getBoolean("creation-enabled")

    val isPugnaEnabled get() = getBoolean("pugna-enabled")

    val isAttributumEnabled get() = getBoolean("attributum-enabled")

    /**
     * True for a whole number, with or without a sign: "+3" and "-2" are integers too.
     */
    fun isInteger(text: String) = text.toIntOrNull() != null

    /**
     * Slots are stored from 0, so with slots 3 only 0, 1 and 2 pass. A missing key allows no slot.
     */
    fun checkSlot(slot: Int) = slot in 0 until getInt("slots")

    fun checkAttributeValue(value: Int) = value in getInt("attributum-lowest")..getInt("attributum-highest")

}
