// Stand-in for org.jetbrains.anko (Anko commons): the Context.toast(text) extension the app calls.
package org.jetbrains.anko

import android.content.Context
import android.widget.Toast

/** Shows text in a short Android toast. */
fun Context.toast(message: CharSequence): Toast {
    val toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
    toast.show()
    return toast
}
