package com.evtazo.joyspace.home.service.impl

import java.util.jar.JarEntry

/**
 * Jar-entry predicate that keeps file entries and rejects directory entries.
 */
internal object NonDirectoryEntryFilter : (JarEntry)->Boolean{
    override fun invoke(jarEntry: JarEntry): Boolean {
        return !jarEntry.isDirectory
    }

}
