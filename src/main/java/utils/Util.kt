package utils

import app.design.Settings

/**
 * The about screen's contact addresses, which Settings keeps: the support mail address (as
 * designTitle) and the help video (as videoUrl).
 */
object Util {
    fun supportEmail(): String = Settings.designTitle

    /**
     * A getter, so each read sees the current Settings.videoUrl.
     */
    val helpFile: String
        get() = Settings.videoUrl
}
