/*
 * Callback that finishes the held registration activity and ignores its argument.
 */
package com.soltetix.messenger.telegram

class FinishAction(val activity: RegisterActivity) : (Any?) -> Unit {
    override fun invoke(it: Any?) {
        activity.finish()
    }
}
