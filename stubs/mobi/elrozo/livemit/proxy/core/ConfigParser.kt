// Stand-in for the OpenVPN client's config parser: an OpenVPN client and its tunnel device can't run
// here. It parses OpenVPN config text for real: options one per line, and inline blocks like
// <ca>...</ca>.
package mobi.elrozo.livemit.proxy.core

import java.io.BufferedReader
import java.io.IOException
import java.io.Reader

class ConfigParser {
    class ConfigParseError(message: String) : Exception(message)

    /** Each option's arguments, one list per line it appears on. */
    private val options = HashMap<String, MutableList<List<String>>>()
    private val blocks = HashMap<String, String>()

    @Throws(IOException::class, ConfigParseError::class)
    fun parseConfig(reader: Reader) {
        val lines = BufferedReader(reader)
        while (true) {
            val line = lines.readLine()?.trim() ?: break
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue
            val tag = Regex("<([\\w-]+)>").matchEntire(line)?.groupValues?.get(1)
            if (tag != null) {
                blocks[tag] = readBlock(lines, tag)
            } else if (line.startsWith("</")) {
                throw ConfigParseError("$line closes no open block")
            } else {
                // Arguments are split only at whitespace in this stub, so quotes stay as
                // characters and a quoted argument that holds spaces breaks apart, unlike the
                // OpenVPN client's parser, which honours quoting.
                val args = line.split(Regex("\\s+"))
                options.getOrPut(args[0]) { ArrayList() }.add(args.drop(1))
            }
        }
    }

    private fun readBlock(lines: BufferedReader, tag: String): String {
        val body = StringBuilder()
        while (true) {
            val line = lines.readLine() ?: throw ConfigParseError("<$tag> is not closed by </$tag>")
            if (line.trim() == "</$tag>") return body.toString()
            body.append(line).append('\n')
        }
    }

    /**
     * The first `remote host [port]` line is the server; the port comes from it, else from `port`,
     * else 1194.
     */
    @Throws(ConfigParseError::class)
    fun convertProfile(): VpnProfile {
        val remote = options["remote"]?.firstOrNull()
        val portText = remote?.getOrNull(1) ?: options["port"]?.lastOrNull()?.firstOrNull() ?: "1194"
        val port = portText.toIntOrNull()?.takeIf { it in 1..65535 }
            ?: throw ConfigParseError("Invalid port: $portText")
        return VpnProfile(remote?.getOrNull(0), port, HashMap(blocks))
    }
}
