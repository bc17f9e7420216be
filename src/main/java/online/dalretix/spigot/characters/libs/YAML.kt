package online.dalretix.spigot.characters.libs

import org.yaml.snakeyaml.Yaml
import java.io.File

/**
 * One of the plug-in's files in its data folder, read once and kept until reloadConfig. A path
 * such as "Elf.name" walks into nested sections.
 */
open class YAML(name: String) {

    private val file = File(folder, "$name.yml")

    private fun get(path: String): Any? {

        // The cache is shared by all instances and keyed by file. An empty file loads as null and
        // is kept as an empty map.
        var value: Any? = files.getOrPut(file) { file.reader().use { Yaml().load<Map<*, *>>(it) } ?: mapOf<Any, Any>() }

        // A missing key or a non-map step gives null; for example, "Elf.name" when Elf is a plain
        // string.
        for (key in path.split(".")) value = (value as? Map<*, *>)?.get(key)

        return value

    }

    fun getString(path: String) = get(path)?.toString() ?: ""

    fun getStringList(path: String) = (get(path) as? List<*>)?.map { it.toString() } ?: listOf()

    fun getInt(path: String) = (get(path) as? Number)?.toInt() ?: 0

    fun getDouble(path: String) = (get(path) as? Number)?.toDouble() ?: 0.0

    /**
     * Only a YAML boolean true counts, so the string "true" is false.
     */
    fun getBoolean(path: String) = get(path) == true

    fun reloadConfig() = files.clear()

    companion object {

        lateinit var folder: File

        private val files = mutableMapOf<File, Map<*, *>>()

    }

}
