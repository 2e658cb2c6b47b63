/*
 * Registers one dispatcher with UTSBridge under the module name "note-text-selection" that maps
 * numeric method ids to the selection functions: 0 to enableNativeTextSelection and 1 to
 * enableReadonlyTextSelection. The bridge can only dispatch these ids after registerUTSMethod has
 * run.
 */
package uts.sdk.modules.noteTextSelection

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {
    companion object {
        fun registerUTSMethod() {
            UTSBridge.registerUTSMethod(
                "note-text-selection",
                fun(methodId: Number, args: Array<Any?>): Any? {
                    if (numberEquals(methodId, 0)) {
                        // Zero arguments pass null, so the target returns early. One argument is
                        // cast to UniElement?, and a non-null value of another type fails the
                        // cast. More than one argument raises UTSError.
                        if (args.size == 0) {
                            return enableNativeTextSelection(null)
                        } else if (args.size == 1) {
                            return enableNativeTextSelection(args.get(0) as UniElement?)
                        } else {
                            throw UTSError("enableNativeTextSelection parameters length error, got " + args.size + " parameters")
                        }
                    }
                    if (numberEquals(methodId, 1)) {
                        if (args.size == 0) {
                            return enableReadonlyTextSelection(null)
                        } else if (args.size == 1) {
                            return enableReadonlyTextSelection(args.get(0) as UniElement?)
                        } else {
                            throw UTSError("enableReadonlyTextSelection parameters length error, got " + args.size + " parameters")
                        }
                    }
                    // Any id other than 0 or 1 ends here, with the id written in base 10 in the
                    // message.
                    throw UTSError("methodId " + methodId.toString(10) + " not found in module note-text-selection")
                }
            )
        }
    }
}
