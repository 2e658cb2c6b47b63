/*
 * Registers the Kuaishou share module on the JS bridge as "note-kuaishou-share". The single method
 * id 0 takes one JSON options object, converts it to KuaishouShareOptions and calls
 * shareImageToKuaishou. That call's outcome reaches JS only through the success or fail callbacks.
 */
package uts.sdk.modules.noteKuaishouShare

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

class UniUTSMethodRegister {
    companion object {
        // JS callbacks are wrapped once and the wrapper is cached on the callback as fnJS.
        fun createUTSKuaishouShareOptions(options: UTSJSONObject): KuaishouShareOptions {
            // imagePath is cast without a check, so a missing or non-string path throws during
            // conversion instead of reaching the fail callback.
            return KuaishouShareOptions(
                imagePath = options["imagePath"] as String,
                success = if (!options.hasOwnProperty("success") || options["success"] == null) {
                    // An absent or null callback stays null, and shareImageToKuaishou then skips
                    // that outcome silently.
                    null
                } else {
                    ((options["success"] as UTSCallback).fnJS
                        ?: { result: KuaishouShareResult -> (options["success"] as UTSCallback).invoke(result); Unit }.also {
                            (options["success"] as UTSCallback).fnJS = it
                        }) as (KuaishouShareResult) -> Unit
                },
                fail = if (!options.hasOwnProperty("fail") || options["fail"] == null) {
                    null
                } else {
                    ((options["fail"] as UTSCallback).fnJS
                        ?: { result: KuaishouShareResult -> (options["fail"] as UTSCallback).invoke(result); Unit }.also {
                            (options["fail"] as UTSCallback).fnJS = it
                        }) as (KuaishouShareResult) -> Unit
                }
            )
        }

        fun registerUTSMethod() {
            UTSBridge.registerUTSMethod(
                "note-kuaishou-share"
            ) { methodId, args ->
                if (numberEquals(methodId, 0)) {
                    // Exactly one argument is accepted, so zero or two arguments raise a UTSError.
                    if (args.size != 1) {
                        throw UTSError("shareImageToKuaishou parameters length error, got " + args.size + " parameters")
                    }
                    return@registerUTSMethod shareImageToKuaishou(createUTSKuaishouShareOptions(args[0] as UTSJSONObject))
                }
                // Any id other than 0 throws.
                throw UTSError("methodId " + methodId.toString(10) + " not found in module note-kuaishou-share")
            }
        }
    }
}
