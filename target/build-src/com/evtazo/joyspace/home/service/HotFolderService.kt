package com.evtazo.joyspace.home.service

import com.evtazo.joyspace.home.model.HotFolder

/**
 * Both methods work on the whole list of hot folders rather than on a single folder.
 */
interface HotFolderService {

    /**
     * Get a list of hot folders.
     *
     * @return List of hot folders
     */
    fun getHotFolders(): List<HotFolder>

    /**
     * Update hot folders.
     *
     * @param hotFolders The list of hot folders
     */
    fun updateHotFolders(hotFolders: List<HotFolder>)
}
