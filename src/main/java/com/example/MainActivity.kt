/*
 * Hosts the Compose UI: on creation it builds the database, network monitor and repository, then
 * renders AdeliaApp inside AdeliaTheme. The repository's themeMode is collected as state, so a
 * preference change re-picks dark or light mode. Notification intents go to NotificationNavigation
 * at first launch and whenever a new intent reaches the running activity.
 */
package com.example

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.example.data.local.AdeliaDatabase
import com.example.data.network.NetworkMonitor
import com.example.data.push.NotificationNavigation
import com.example.data.repository.AdeliaRepository
import com.example.ui.navigation.AdeliaApp
import com.example.ui.theme.AdeliaTheme

class MainActivity : ComponentActivity() {
    private lateinit var database: AdeliaDatabase
    private lateinit var networkMonitor: NetworkMonitor
    private lateinit var repository: AdeliaRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Only a fresh launch forwards the intent, because after recreation, such as a rotation,
        // the same intent would be handled again.
        if (savedInstanceState == null) {
            NotificationNavigation.handleIntent(intent)
        }

        database = AdeliaDatabase.getDatabase(applicationContext)
        networkMonitor = NetworkMonitor(applicationContext)
        repository = AdeliaRepository(applicationContext, database, networkMonitor)

        setContent {
            val themePref by repository.themeMode.collectAsState()
            val isSystemDark = isSystemInDarkTheme()
            
            // DARK and LIGHT force the mode, and any other value follows the system setting.
            val activeDarkMode = when (themePref) {
                "DARK" -> true
                "LIGHT" -> false
                else -> isSystemDark
            }

            AdeliaTheme(activeDarkMode) {
                AdeliaApp(repository = repository)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this one rather than the launch intent.
        setIntent(intent)
        NotificationNavigation.handleIntent(intent)
    }
}
