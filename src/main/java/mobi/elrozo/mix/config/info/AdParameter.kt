/*
 * Holds one ad unit's code, type and tags plus a load limit, tier, weight and a free-form string
 * map; weight is read and written through the BaseParameter getter and setter overrides.
 */
package mobi.elrozo.mix.config.info

import mobi.elrozo.livemit.libs.BaseParameter

class AdParameter(val code: String,
                  val type: String,
                  val tags: String
): BaseParameter() {


    val parameters: MutableMap<String, String> by lazy { mutableMapOf<String, String>() }
    /**
     * Defaults apply until set: maxLoadCounter 0, tier 2, weight 1.
     */
    var maxLoadCounter = 0
    var tier = 2
    private var weight = 1


    // getter setter

    override fun getWeight() = weight

    override fun setWeight(value: Int) {
        weight = value
    }

    override fun toString(): String {
        return "AdParameter ==> [" +
                "group:" + group +
                ", type:" + type +
                ", code:" + code +
                ", tier:" + tier +
                ", weight:" + getWeight() +
                ", tags:" + tags +
                "]"
    }





    // mebers
    fun addParameters(vararg params: Pair<String, String>): AdParameter {
        // Later pairs overwrite earlier ones with the same key, so ("a","1") then ("a","2") leaves
        // "a" mapped to "2"; returning this lets calls chain.
        params.forEach {
            parameters[it.first] = it.second
        }
        return this
    }





}
