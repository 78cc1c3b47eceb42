package mobi.elrozo.livemit.libs

import android.content.Context
import android.content.Intent
import kotlin.reflect.KClass

/** An explicit intent for [target] in this app. */
fun intentOf(context: Context, target: KClass<*>): Intent = Intent(context, target.java)
