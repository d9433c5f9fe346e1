package com.evtazo.joyspace.home.service.impl

import java.util.jar.JarEntry

internal class ImageEntryInDirFilter(private val jarEntryPath: String,
                            private val imageExtensions: List<String>) : (JarEntry)->Boolean {
    override fun invoke(entry: JarEntry): Boolean {
        // Only entries directly inside jarEntryPath pass, not ones in subdirectories, and
        // jarEntryPath must have no trailing slash. Extensions are compared ignoring case.
        val entryDir = entry.name.substringBeforeLast("/")
        val fileName = entry.name.substringAfterLast("/")
        if( entryDir != jarEntryPath){
            return false
        }
        return imageExtensions.any { fileName.endsWith(it, ignoreCase = true) }
    }

}
