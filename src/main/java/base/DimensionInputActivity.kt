package base

/** A screen of labelled inputs, with the up button in its action bar. */
open class DimensionInputActivity : nl.renvara.framedesignbase.BaseActivity() {

    fun initLayout() = setupToolbar()
}
