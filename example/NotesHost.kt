/*
 * Runs the script calls listed in a JSON file against the registered modules inside Robolectric
 * and prints each outcome instead of asserting it. run() first sets up the device from the file:
 * installed apps, a store, a browser, copied web files and registered providers. It then turns
 * each call's arguments into runtime values with script() and sends them either to an oauth or
 * share function through api() or to a module method by id. After each call it idles the main
 * looper, prints the result or error, drains and prints started activities, and prints the editor
 * state of any element the call named. Every printed line starts with the shared call index.
 */
package notes

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.DCloudUniOauth.GetUserInfoOptions
import uts.sdk.modules.DCloudUniOauth.LoginOptions
import uts.sdk.modules.DCloudUniOauth.UniOAuthProvider
import uts.sdk.modules.DCloudUniOauth.getUserInfo
import uts.sdk.modules.DCloudUniOauth.login
import uts.sdk.modules.DCloudUniShare.ShareOptions
import uts.sdk.modules.DCloudUniShare.UniShareProvider
import uts.sdk.modules.DCloudUniShare.share

/**
 * The start: does the runtime's part for the calls in -Dcalls=FILE and prints what happens.
 * It is no test and asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class NotesHost {
    /**
     * Index of the call being run; say() prefixes it to every line, so all output of one call
     * carries the same number.
     */
    private var index = 0
    /**
     * Host.page() registers the modules and sets the runtime page, so it must run before the views
     * below, which need this activity as their context.
     */
    private val page = Host.page()
    /** The view whose editor state is printed, by the element name that the input uses. */
    private val shown = mapOf("\$input" to EditText(page), "\$text" to TextView(page).apply { text = "note" })
    /**
     * The EditText behind "$input" sits two containers deep, so a module has to search nested
     * children to reach it; "$text" maps straight to its TextView.
     */
    private val elements = mapOf(
        "\$input" to element(FrameLayout(page).apply { addView(LinearLayout(page).apply { addView(shown["\$input"]) }) }),
        "\$text" to element(shown["\$text"]!!)
    )

    /**
     * Wraps a view as the element type that module methods receive.
     */
    private fun element(view: View) = object : UniElement {
        override fun getAndroidView() = view
    }

    /**
     * Output lines look like "[3] returned true".
     */
    private fun say(line: String) = println("[$index] $line")

    /** JSON as the script hands it in: objects, "callback" options, "$input" and "$text" elements. */
    private fun script(value: Any?, key: String = ""): Any? = when {
        // Each object value is converted with its key passed along, so {"success":"callback"}
        // becomes a callback that prints "success <payload>".
        value is JSONObject -> UTSJSONObject(value.keys().asSequence().associateWith { script(value.get(it), it) })
        // Array items get no key, so a callback inside an array prints with an empty name.
        value is JSONArray -> (0 until value.length()).map { script(value.get(it)) }
        // Only the exact string "callback" is converted, and it is checked before element names;
        // the callback prints its first argument as Host.json renders it.
        value == "callback" -> UTSCallback { say(key + " " + Host.json(it.firstOrNull())) }
        value is String && value in elements -> elements[value]
        // JSON null becomes Kotlin null, so a module sees a missing value rather than a sentinel
        // object.
        value == JSONObject.NULL -> null
        else -> value
    }

    /**
     * Reads "provider" and the success, fail and complete callbacks from the options, and passes
     * each one on as a function that calls it and returns Unit; an absent key yields null, while a
     * value of the wrong type throws a ClassCastException that run() prints as an error.
     */
    private fun <T> callbacks(options: UTSJSONObject, make: (String?, ((Any) -> Unit)?, ((Any) -> Unit)?, ((Any) -> Unit)?) -> T): T {
        fun callback(name: String) = (options[name] as UTSCallback?)?.let { { result: Any -> it.invoke(result); Unit } }
        return make(options["provider"] as String?, callback("success"), callback("fail"), callback("complete"))
    }

    /**
     * Picks the module function by name; any other name throws, and run() prints that as "error
     * unknown api <name>".
     */
    private fun api(name: String, options: UTSJSONObject) = when (name) {
        "login" -> login(callbacks(options) { p, s, f, c -> LoginOptions(p, s, f, c) })
        "getUserInfo" -> getUserInfo(callbacks(options) { p, s, f, c -> GetUserInfoOptions(p, s, f, c) })
        "share" -> share(callbacks(options) { p, s, f, c -> ShareOptions(p, s, f, c) })
        else -> throw IllegalArgumentException("unknown api " + name)
    }

    /** A plain stand-in for a sign-in or share service that the runtime registers: it only tells of each call. */
    private fun provider(type: String, name: String): Any {
        // Prints the provider's type and name, the method that was called and the provider named
        // in the options.
        fun got(method: String, provider: String?) = say("provider $type $name $method $provider")
        // The type "oauth" gets an oauth provider, and every other type gets a share provider.
        return if (type == "oauth") object : UniOAuthProvider {
            override fun login(options: LoginOptions) = got("login", options.provider)
            override fun getUserInfo(options: GetUserInfoOptions) = got("getUserInfo", options.provider)
        } else object : UniShareProvider {
            override fun share(options: ShareOptions) = got("share", options.provider)
        }
    }

    /**
     * Takes activity starts off the application's queue until it is empty, printing each one, so
     * every call's output shows only the starts that call caused.
     */
    private fun started() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedActivity ?: return
            @Suppress("DEPRECATION")
            val stream = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            // The infix and binds tighter than !=, so this tests the read-grant bit of the flags.
            val read = intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0
            // The package comes from the explicit package, else from the component; the grant line
            // names the data URI, else the stream extra.
            say("started action=${intent.action} data=${intent.data} package=${intent.`package` ?: intent.component?.packageName} " +
                "class=${intent.component?.className} grants=${if (read) "read " + (intent.data ?: stream) else "none"}")
            val component = intent.component
            // Only activities of this app's own package are built and set up; activities in other
            // packages are just printed.
            if (component != null && component.packageName == page.packageName) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildActivity(Class.forName(component.className) as Class<android.app.Activity>, intent).setup()
                say("opened " + component.className)
            }
        }
    }

    @Test
    fun run() {
        // The calls file path comes from the calls system property and defaults to the example
        // file.
        val input = JSONObject(File(System.getProperty("calls") ?: "example/calls.json").readText())
        // Each listed package gets both a launcher filter and an image-send filter, so launch and
        // image share can both resolve to it.
        input.optJSONArray("installed")?.let { apps ->
            for (i in 0 until apps.length()) Host.install(apps.getString(i), Host.launcher(), Host.imageSender())
        }
        if (input.optBoolean("store")) Host.install("com.android.vending", Host.viewer("market"))
        if (input.optBoolean("browser")) Host.install("com.android.browser", Host.viewer("https"), Host.viewer("http"))
        // The web files are copied over the app's files folder, replacing files with the same
        // name.
        if (input.has("www")) File(input.getString("www")).copyRecursively(page.filesDir, overwrite = true)
        // The providers object maps a type to a list of names, and each pair is registered under
        // Pair(type, name).
        input.optJSONObject("providers")?.let { providers ->
            for (type in providers.keys()) {
                val names = providers.getJSONArray(type)
                for (i in 0 until names.length()) UTSAndroid.providers[Pair(type, names.getString(i))] = provider(type, names.getString(i))
            }
        }
        // Attaches both element views to the page, so their layouts are live during the calls.
        page.setContentView(LinearLayout(page).apply { elements.values.forEach { addView(it.getAndroidView()) } })
        // The "calls" array is required, and getJSONArray throws if it is absent.
        val calls = input.getJSONArray("calls")
        while (index < calls.length()) {
            val call = calls.getJSONObject(index)
            // A call with no "args" runs with an empty argument list.
            val args = script(call.optJSONArray("args") ?: JSONArray()) as List<*>
            try {
                // An api call uses its first argument as the options; with no argument, the index
                // error is caught and printed.
                val result = if (call.has("api")) api(call.getString("api"), args[0] as UTSJSONObject)
                else UTSBridge.callUTSMethod(call.getString("module"), call.getInt("method"), args.toTypedArray())
                // Running the posted main-thread work first makes async callbacks print before the
                // "returned" line.
                shadowOf(Looper.getMainLooper()).idle()
                // A Unit result prints as "undefined", the same way a script sees a void return.
                say("returned " + if (result == Unit) "undefined" else result)
            } catch (error: Throwable) {
                // Any Throwable is caught, so one failing call does not stop the calls after it; a
                // null message prints as "error null".
                say("error " + error.message)
            }
            started()
            // Searches the raw args text for a quoted element name, so args ["$input"] print the
            // EditText's state; with no args the text is "null" and nothing prints.
            for ((name, view) in shown.filterKeys { call.optJSONArray("args").toString().contains("\"$it\"") }) {
                say("$name enabled=${view.isEnabled} selectable=${view.isTextSelectable} editable=${view.keyListener != null} " +
                    "keyboard=${view.showSoftInputOnFocus}")
            }
            index++
        }
    }
}
