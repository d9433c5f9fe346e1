package com.evtazo.joyspace.home.ui

import java.io.File
import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Template file names start with their creation time, so the reversed name order lists the newest
 * template first.
 */
class TemplateFileDescComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        return compareValues(b.name, a.name)
    }
}
