package com.evtazo.joyspace.home.service.impl

import java.util.jar.JarEntry

/**
 * This is a plain string prefix match, so "img" also matches "images/a.png". Add a trailing slash
 * to match one directory only.
 */
internal class EntryPathPrefixFilter(private val jarEntryPath: String): (JarEntry) -> Boolean {
    override fun invoke(jarEntry: JarEntry): Boolean {
        return jarEntry.name.startsWith(jarEntryPath)
    }
}
