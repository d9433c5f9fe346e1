package com.evtazo.joyspace.home.service.impl

import java.io.File
import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Compares bare file names with case-sensitive String order, so "B.jpg" sorts before "a.jpg".
 * Parent directories are ignored.
 */
class FileNameComparator: Comparator<File> {
    override fun compare(a: File, b: File): Int {
        return compareValues(a.name, b.name)
    }
}
