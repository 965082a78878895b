package net.teldalor.brainwaves.app.utils

import android.util.Log
import kotlin.coroutines.CoroutineContext

/**
 * Logs under the tag which coroutine context, and which thread, the calling code runs on.
 */
fun logCoroutine(tag: String, coroutineContext: CoroutineContext) {
    Log.d(tag, "$coroutineContext on ${Thread.currentThread().name}")
}
