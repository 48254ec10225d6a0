package common

import android.view.View

/** A screen that looks its views up once and then keeps them. */
open class BaseActivity : nl.renvara.framedesignbase.BaseActivity() {
    private val viewCache = HashMap<Int, View?>()

    fun findViewCached(id: Int): View? = viewCache.getOrPut(id) { findViewById(id) }
}
