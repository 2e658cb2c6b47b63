/*
 * Sets up what the runtime would provide for each test and helps the tests talk to modules. page()
 * registers every module entry, clears providers and FileProvider folders left by earlier tests,
 * and opens the activity the modules use as their page. install() and the filter builders make
 * apps look installed to the package manager. call() and obj() send script-style calls and options
 * through UTSBridge. json() flattens callback payloads into the JSON strings the tests compare,
 * and Calls records them in call order.
 */
package notes

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.FileProvider
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject
import io.dcloud.uts.generated.module.UtsSdkModulesNoteAliyunAuthAutoRegister
import io.dcloud.uts.generated.module.UtsSdkModulesNoteKuaishouShareAutoRegister
import io.dcloud.uts.generated.module.UtsSdkModulesNotePlatformLauncherAutoRegister
import io.dcloud.uts.generated.module.UtsSdkModulesNoteTextSelectionAutoRegister
import io.dcloud.uts.generated.module.UtsSdkModulesUniCameraAutoRegister
import io.dcloud.uts.generated.module.UtsSdkModulesUniPushAutoRegister
import java.lang.reflect.Modifier
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part, as the runtime does it: modules, the page, the device's apps, script values. */
object Host {
    /**
     * The generated registrar of each module; RegistrationTest expects exactly these six to fill
     * UTSBridge.
     */
    val entries = listOf(
        UtsSdkModulesNoteAliyunAuthAutoRegister, UtsSdkModulesNoteKuaishouShareAutoRegister,
        UtsSdkModulesNotePlatformLauncherAutoRegister, UtsSdkModulesNoteTextSelectionAutoRegister,
        UtsSdkModulesUniCameraAutoRegister, UtsSdkModulesUniPushAutoRegister
    )

    /** Registers every module, opens a page and makes startActivity fail where nothing takes the intent. */
    fun page(): Activity {
        entries.forEach { it.registerComponents(); it.registerMethods() }
        // Providers live in a shared static map, so they are cleared to keep one test's providers
        // out of the next.
        UTSAndroid.providers.clear()
        // FileProvider keeps each authority's folders for the process; every test has new ones.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // With activity checking on, startActivity throws ActivityNotFoundException when no
        // installed activity matches, the same as on a device.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // Modules read UTSAndroid.page; tests set it to null to simulate having no page.
        return Robolectric.buildActivity(Activity::class.java).setup().get().also { UTSAndroid.page = it }
    }

    fun install(pkg: String, vararg filters: IntentFilter) {
        // Each app gets a single activity named "<package>.Main", which is added only once, while
        // every filter passed in is added to it.
        val component = ComponentName(pkg, "$pkg.Main")
        val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packages.addActivityIfNotPresent(component)
        filters.forEach { packages.addIntentFilterForActivity(component, it) }
    }

    fun launcher() = IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }

    fun imageSender() = IntentFilter(Intent.ACTION_SEND, "image/*").apply { addCategory(Intent.CATEGORY_DEFAULT) }

    fun viewer(scheme: String) = IntentFilter(Intent.ACTION_VIEW).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addDataScheme(scheme)
    }

    /**
     * The method id may be an Int or a Double; RegistrationTest calls with 1.0.
     */
    fun call(module: String, methodId: Number, vararg args: Any?) = UTSBridge.callUTSMethod(module, methodId, arrayOf(*args))

    fun obj(vararg pairs: Pair<String, Any?>) = UTSJSONObject(mapOf(*pairs))

    /** A payload's plain fields as JSON, by name. */
    fun json(value: Any?): String {
        // Values that are not UTSObjects, including null, are printed with toString.
        if (value !is UTSObject) return value.toString()
        val out = JSONObject()
        var type: Class<*>? = value.javaClass
        // Walks from the payload's class up to, but not including, UTSObject. Fields are taken in
        // name order within each class, subclass first, and only number, string and boolean values
        // are kept, so null and lambda fields drop out and expected strings such as
        // {"code":…,"errMsg":…} rely on this order.
        while (type != null && type != UTSObject::class.java) {
            for (field in type.declaredFields.filter { !Modifier.isStatic(it.modifiers) }.sortedBy { it.name }) {
                field.isAccessible = true
                val v = field.get(value)
                if (v is Number || v is String || v is Boolean) out.put(field.name, v)
            }
            type = type.superclass
        }
        return out.toString()
    }
}

/** Script callbacks that note each call as "name payload". */
class Calls {
    val seen = ArrayList<String>()

    /**
     * Records only the first argument; a callback called with no argument is recorded as "name
     * null".
     */
    fun callback(name: String) = UTSCallback { seen.add(name + " " + Host.json(it.firstOrNull())) }
}
