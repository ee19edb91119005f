/*
 * Process-wide singleton, created lazily, that stores the last NavController handed to it. It
 * stays null until updateNavController is called.
 */
package com.talvafen.panther.sdk.feature.player.manager

import androidx.navigation.NavController

/**
 * Holds the NavController that the SDK's screens navigate with.
 */
class BALPlayerManager private constructor() {

    var navController: NavController? = null
        private set

    fun updateNavController(navController: NavController) {
        this.navController = navController
    }

    companion object {
        private val sharedInstance by lazy { BALPlayerManager() }

        fun getInstance(): BALPlayerManager = sharedInstance
    }
}
