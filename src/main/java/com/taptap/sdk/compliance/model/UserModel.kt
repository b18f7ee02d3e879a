/*
 * Holds the user under check, swapped as a whole through currentUser.
 */
package com.taptap.sdk.compliance.model

import com.taptap.sdk.compliance.bean.UserAntiConfig

/**
 * A user compliance checks: the game's identifier for them, the anti-addiction token the server
 * knows them by, and their config once fetched.
 */
internal class UserModel(val userId: String, val accessToken: String?) {
    var antiConfig: UserAntiConfig? = null
        private set

    companion object {
        /**
         * Volatile so a user set on one thread is seen on others.
         */
        @Volatile
        var currentUser: UserModel? = null

        fun updateUserAntiConfig(config: UserAntiConfig) {
            // The config is dropped when no user is current.
            currentUser?.antiConfig = config
        }
    }
}
