/*
 * Turns JS option objects into typed option classes and routes bridge calls to launchTargetApp or
 * openTargetStore by numeric method id. registerUTSMethod registers one dispatcher under
 * "note-platform-launcher". Id 0 builds LaunchTargetAppOptions and id 1 builds
 * OpenTargetStoreOptions, each from exactly one UTSJSONObject parameter. Kotlin wrappers for the
 * success and fail callbacks are cached on each UTSCallback's fnJS, so converting the same JS
 * callback again returns the same function.
 */
package uts.sdk.modules.notePlatformLauncher

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

class UniUTSMethodRegister {
  companion object {
    /**
     * The string fields are cast directly, so a missing or non-string value throws a cast
     * exception. success and fail become null when the key is absent or its value is null.
     */
    fun createUTSLaunchTargetAppOptions(options: UTSJSONObject): LaunchTargetAppOptions {
      return LaunchTargetAppOptions(
        options.get("androidPackage") as String, options.get("iosScheme") as String, options.get("harmonyBundleName") as String, run {
          // The inner if-expression yields true only when the key exists and its value is not
          // null.
          if (if (options.hasOwnProperty("success")) {
              options.get("success") != null
            } else {
              false
            }
          ) {
            // An existing wrapper stored in fnJS is reused. Otherwise a new function is built that
            // forwards the result to the JS callback, and it is stored back so later conversions
            // find it.
            var successCallback = (options.get("success") as UTSCallback).fnJS as ((result: TargetAppLaunchResult) -> Unit)?
            if (successCallback == null) {
              successCallback = fun(result: TargetAppLaunchResult){
                (options.get("success") as UTSCallback).invoke(result)
              }
              (options.get("success") as UTSCallback).fnJS = successCallback
            }
            successCallback
          } else {
            null
          }
        }, run {
          if (options.hasOwnProperty("fail")) {
            options.get("fail") != null
          } else {
            false
          }
        }.let {
          // Follows the same presence check and caching as success, but passes the boolean through
          // let.
          if (it) {
            var failCallback = (options.get("fail") as UTSCallback).fnJS as ((result: TargetAppLaunchResult) -> Unit)?
            if (failCallback == null) {
              failCallback = fun(result: TargetAppLaunchResult){
                (options.get("fail") as UTSCallback).invoke(result)
              }
              (options.get("fail") as UTSCallback).fnJS = failCallback
            }
            failCallback
          } else {
            null
          }
        })
    }
    /**
     * Mirrors createUTSLaunchTargetAppOptions, with the four store fields in constructor order.
     */
    fun createUTSOpenTargetStoreOptions(options: UTSJSONObject): OpenTargetStoreOptions {
      return OpenTargetStoreOptions(
        options.get("androidPackage") as String, options.get("androidDownloadUrl") as String, options.get("iosAppStoreId") as String, options.get("harmonyStoreUri") as String, run {
          if (if (options.hasOwnProperty("success")) {
              options.get("success") != null
            } else {
              false
            }
          ) {
            var successCallback = (options.get("success") as UTSCallback).fnJS as ((result: TargetAppLaunchResult) -> Unit)?
            if (successCallback == null) {
              successCallback = fun(result: TargetAppLaunchResult){
                (options.get("success") as UTSCallback).invoke(result)
              }
              (options.get("success") as UTSCallback).fnJS = successCallback
            }
            successCallback
          } else {
            null
          }
        }, run {
          if (options.hasOwnProperty("fail")) {
            options.get("fail") != null
          } else {
            false
          }
        }.let {
          if (it) {
            var failCallback = (options.get("fail") as UTSCallback).fnJS as ((result: TargetAppLaunchResult) -> Unit)?
            if (failCallback == null) {
              failCallback = fun(result: TargetAppLaunchResult){
                (options.get("fail") as UTSCallback).invoke(result)
              }
              (options.get("fail") as UTSCallback).fnJS = failCallback
            }
            failCallback
          } else {
            null
          }
        })
    }
    fun registerUTSMethod() {
      UTSBridge.registerUTSMethod("note-platform-launcher", fun(methodId: Number, params: Array<Any?>): Any? {
        if (numberEquals(methodId, 0)) {
          if (params.size != 1) {
            throw UTSError("launchTargetApp parameters length error, got " + params.size + " parameters")
          }
          // launchTargetApp returns Unit, so the bridge gets no value back. Outcomes reach JS only
          // through the success or fail callbacks.
          return launchTargetApp(createUTSLaunchTargetAppOptions(params[0] as UTSJSONObject))
        } else if (numberEquals(methodId, 1)) {
          if (params.size != 1) {
            throw UTSError("openTargetStore parameters length error, got " + params.size + " parameters")
          }
          return openTargetStore(createUTSOpenTargetStoreOptions(params[0] as UTSJSONObject))
        } else {
          // Any other id throws. For example, methodId 2 gives "methodId 2 not found in module
          // note-platform-launcher".
          throw UTSError("methodId " + methodId.toString(10) + " not found in module note-platform-launcher")
        }
      })
    }
  }
}
