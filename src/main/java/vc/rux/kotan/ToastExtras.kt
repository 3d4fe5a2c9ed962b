package vc.rux.kotan

import android.app.Activity
import android.content.Context
import android.widget.Toast

fun toast(context:Context, text:CharSequence, length:Int) {
    Toast.makeText(context, text, length).show()
}
fun toastLong(context: Context, textResourceId: Int) {
    // A bad resource id makes getString throw before any toast is built. The toast is shown on
    // this context; calls off the main thread need a Looper.
    Toast.makeText(context, context.getString(textResourceId), Toast.LENGTH_LONG).show()
}
fun toastLong(context: Context, text: CharSequence) {
    Toast.makeText(context, text, Toast.LENGTH_LONG).show()
}

fun toastShort(context: Context, textResourceId: Int) {
    Toast.makeText(context, context.getString(textResourceId), Toast.LENGTH_SHORT).show()
}
fun toastShort(context: Context, text: CharSequence) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

//Ext. that not only takes the text, but a the id of the text resource
fun Activity.toastLong(text: CharSequence) = toastLong(this, text)
fun Activity.toastShort(text: CharSequence) = toastShort(this, text)

/**
 * An Int is always taken as a resource id here; a number meant as text must be passed as a
 * CharSequence.
 */
fun Activity.toastLong(textResourceId: Int) = toastLong(this, textResourceId)
fun Activity.toastShort(textResourceId: Int) = toastShort(this, textResourceId)
