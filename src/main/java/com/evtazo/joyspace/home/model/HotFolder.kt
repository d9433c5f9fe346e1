/*
 * A mutable settings bean. clone() relies on Object.clone, which copies fields shallowly, but
 * every field is a primitive or a String, so a clone can be edited without touching the original.
 */
package com.evtazo.joyspace.home.model

/**
 * One watched folder, stored as a list in <workingDir>/HotFolders.json. delay is how long (s) the
 * files must stay unchanged before they are printed, deleteDirDelay how long (s) the folder must
 * stay idle before it is emptied. paperWidth/paperHeight come from the chosen PaperSize, dealPicType
 * is "cutPic" or "leftSpace".
 *
 * Open, because the Java override of HotFolderService.updateHotFolders takes List<? extends HotFolder>.
 */
open class HotFolder : Cloneable {
    var path: String = ""
    /**
     * Gives the Kotlin getter the JVM name isActive, the form Java callers expect for a boolean.
     */
    @get:JvmName("isActive")
    var active: Boolean = false
    var delay: Int = 10
    var deleteDirDelay: Int = 60
    var paperSizeName: String? = null
    var paperWidth: Double = 0.0
    var paperHeight: Double = 0.0
    var dealPicType: String = "cutPic"
    var copies: Int = 1

    public override fun clone(): HotFolder {
        return super.clone() as HotFolder
    }
}
