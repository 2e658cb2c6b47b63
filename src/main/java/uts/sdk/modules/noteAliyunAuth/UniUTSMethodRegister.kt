/*
 * Connects the JS side to the module's three native functions under the bridge name
 * "note-aliyun-auth". Each call arrives as a numeric method id plus an argument array. The
 * dispatcher checks the argument count, turns JSON arguments into typed objects through the two
 * converters, and forwards them to closeAliyunAuthorization, replyAliyunAction or authorizeAliyun.
 */
package uts.sdk.modules.noteAliyunAuth

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

class UniUTSMethodRegister {
    companion object {
        // JS callbacks are wrapped once and the wrapper is cached on the callback as fnJS.
        fun createUTSAliyunAuthOptions(options: UTSJSONObject): AliyunAuthOptions {
            // sdkInfo and complete are cast without checks, so a missing or mistyped value throws
            // here before authorizeAliyun runs. showWechat may be absent and then becomes null.
            return AliyunAuthOptions(
                sdkInfo = options["sdkInfo"] as String,
                showWechat = options["showWechat"] as Boolean?,
                complete = ((options["complete"] as UTSCallback).fnJS
                    ?: { res: AliyunAuthResult -> (options["complete"] as UTSCallback).invoke(res); Unit }.also {
                        (options["complete"] as UTSCallback).fnJS = it
                    }) as (AliyunAuthResult) -> Unit,
                action = if (!options.hasOwnProperty("action") || options["action"] == null) {
                    null
                } else {
                    ((options["action"] as UTSCallback).fnJS
                        ?: { action: LoginAction -> (options["action"] as UTSCallback).invoke(action); Unit }.also {
                            (options["action"] as UTSCallback).fnJS = it
                        }) as (LoginAction) -> Unit
                }
            )
        }

        /**
         * ok and message are required, and a missing or wrong-typed value makes the cast throw.
         * retryAfter and requiresSms become null when absent.
         */
        fun createUTSLoginActionReply(options: UTSJSONObject): LoginActionReply {
            return LoginActionReply(
                ok = options["ok"] as Boolean,
                message = options["message"] as String,
                retryAfter = options["retryAfter"] as Number?,
                requiresSms = options["requiresSms"] as Boolean?
            )
        }

        fun registerUTSMethod() {
            // Ids map as 0 to close, 1 to reply and 2 to authorize. Each branch rejects a wrong
            // argument count with a UTSError that names the function.
            UTSBridge.registerUTSMethod(
                "note-aliyun-auth"
            ) { methodId, args ->
                if (numberEquals(methodId, 0)) {
                    if (args.size != 0) {
                        throw UTSError("closeAliyunAuthorization parameters length error, got " + args.size + " parameters")
                    }
                    return@registerUTSMethod closeAliyunAuthorization()
                }

                if (numberEquals(methodId, 1)) {
                    if (args.size != 2) {
                        throw UTSError("replyAliyunAction parameters length error, got " + args.size + " parameters")
                    }
                    // The first argument is passed on unchanged as a Number, and only the second
                    // is converted.
                    return@registerUTSMethod replyAliyunAction(
                        args[0] as Number,
                        createUTSLoginActionReply(args[1] as UTSJSONObject)
                    )
                }

                if (numberEquals(methodId, 2)) {
                    if (args.size != 1) {
                        throw UTSError("authorizeAliyun parameters length error, got " + args.size + " parameters")
                    }
                    return@registerUTSMethod authorizeAliyun(createUTSAliyunAuthOptions(args[0] as UTSJSONObject))
                }
                // Any other id, such as 3, ends here with a UTSError.
                throw UTSError("methodId " + methodId.toString(10) + " not found in module note-aliyun-auth")
            }
        }
    }
}
