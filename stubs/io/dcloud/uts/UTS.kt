// Stand-in for the uni-app x runtime (the host), which no registry serves: only the members that the
// plug-ins call, with script semantics (numbers compare, count and print by value).
package io.dcloud.uts

import android.app.Activity
import android.net.Uri
import java.io.File
import java.util.regex.Pattern

@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER)
annotation class JsonNotNull

open class UTSObject

open class UTSError(message: String) : Exception(message)

/** A script object literal, as the host hands it in. */
open class UTSJSONObject(private val values: kotlin.collections.Map<String, Any?> = HashMap()) {
    operator fun get(key: String): Any? = values[key]
    fun hasOwnProperty(key: String): Boolean = values.containsKey(key)
}

/** A script function; fnJS caches the Kotlin function made for it. */
open class UTSCallback(private val body: (Array<out Any?>) -> Any?) {
    var fnJS: Any? = null
    fun invoke(vararg args: Any?): Any? = body(args)
}

/** The registry through which the host calls a module's method by id. */
object UTSBridge {
    val methods = HashMap<String, (Number, Array<Any?>) -> Any?>()
    val components = LinkedHashSet<String>()

    fun registerUTSMethod(module: String, method: (Number, Array<Any?>) -> Any?) {
        methods[module] = method
    }

    fun callUTSMethod(module: String, methodId: Number, args: Array<Any?>): Any? =
        (methods[module] ?: throw UTSError("module " + module + " not found"))(methodId, args)
}

/** A script Map, made from [key, value] pairs. */
open class Map<K, V>(entries: List<List<Any?>>) : LinkedHashMap<K, V>() {
    init {
        @Suppress("UNCHECKED_CAST")
        for (entry in entries) put(entry[0] as K, entry[1] as V)
    }
}

fun <T> _uA(vararg items: T): MutableList<T> = mutableListOf(*items)

/** Whole values come back as Int, as the script prints them. */
fun byValue(value: Double): Number =
    if (value % 1.0 == 0.0 && kotlin.math.abs(value) <= Int.MAX_VALUE) value.toInt() else value

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

operator fun Number.inc(): Number = byValue(toDouble() + 1)

operator fun Number.minus(other: Number): Number = byValue(toDouble() - other.toDouble())

operator fun Number.times(other: Number): Number = byValue(toDouble() * other.toDouble())

fun Any.toString(radix: Int): String {
    if (this !is Number) return toString()
    val value = toDouble()
    return if (value % 1.0 == 0.0) java.lang.Long.toString(value.toLong(), radix) else value.toString()
}

object Math {
    fun max(a: Number, b: Number): Number = if (a >= b) a else b
    fun min(a: Number, b: Number): Number = if (a <= b) a else b
    fun round(value: Number): Number = byValue(kotlin.math.floor(value.toDouble() + 0.5))
}

class UTSRegExp(pattern: String, flags: String) {
    private val regex = Pattern.compile(
        pattern,
        (if ('i' in flags) Pattern.CASE_INSENSITIVE else 0) or
            (if ('m' in flags) Pattern.MULTILINE else 0) or
            (if ('s' in flags) Pattern.DOTALL else 0)
    )

    fun test(value: String): Boolean = regex.matcher(value).find()
}

object Date {
    fun now(): Number = System.currentTimeMillis()
}

object UTSAndroid {
    /** The page that the host shows now. */
    var page: Activity? = null
    /** The providers that the host registered, by (type, name). */
    val providers = HashMap<Pair<String, String>, Any>()

    fun getUniActivity(): Activity? = page

    /** App paths ("/static/x.png") lie under the app's files; file:// and the app's own folders stay. */
    fun convert2AbsFullPath(path: String): String {
        val context = page ?: return path
        if (path.startsWith("file://")) return Uri.parse(path).path ?: ""
        if (path.startsWith(context.applicationInfo.dataDir + "/")) return path
        return File(context.filesDir, path).path
    }
}

inline fun <reified T> UTSAndroid.getProvider(type: String, name: String): T? = providers[Pair(type, name)] as? T
