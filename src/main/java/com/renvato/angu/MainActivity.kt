package com.renvato.angu

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import com.renvato.angu.ui.navigation.AnguApp

/** The launcher activity: the app's navigation graph over AnguApplication's container. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = (application as AnguApplication).container
        setContent {
            MaterialTheme {
                AnguApp(container)
            }
        }
    }
}
