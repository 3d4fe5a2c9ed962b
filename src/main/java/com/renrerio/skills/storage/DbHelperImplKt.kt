package com.renrerio.skills.storage

import com.renrerio.skills.AppBase

val Database: DbHelperImpl by lazy {
    DbHelperImpl(AppBase.instance).also {
        // chat DAOs are instantiated together with the database
        ChatMessageDAOImpl()
        // These instances are created and discarded; only their construction runs.
        ChatDialogDAOImpl()
    }
}
