package com.evtazo.joyspace.home.service.impl

import com.sun.jna.platform.win32.WinNT

/**
 * 用于从大到小排序
 */
class DriveFreeSpaceComparator : Comparator<Pair<String, WinNT.LARGE_INTEGER>> {
    /**
     * Arguments are swapped, so larger free space sorts first.
     */
    override fun compare(a: Pair<String, WinNT.LARGE_INTEGER>, b: Pair<String, WinNT.LARGE_INTEGER>): Int {
        return compareValues(b.second, a.second)
    }
}
