package com.evtazo.joyspace.home.ui

import com.evtazo.joyspace.home.service.impl.FileNameComparator
import java.io.File
import java.util.Comparator

/**
 * Template file names start with their creation time, so the reversed name order lists the newest
 * template first.
 */
class TemplateFileDescComparator : Comparator<File> by FileNameComparator().reversed()
