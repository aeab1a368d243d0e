package config

import android.content.Context
import com.evrizo.mobile.android.EvrizoApplication

/** The user's sync settings, kept in SharedPreferences "com.evrizo.mobile.android.settings". */
object SyncSettings {

    /** Contacts sync is on unless the user turned it off. */
    fun isSyncEnabled(): Boolean =
        EvrizoApplication.getInstance()
            .getSharedPreferences("com.evrizo.mobile.android.settings", Context.MODE_PRIVATE)
            .getBoolean("syncEnabled", true)
}
