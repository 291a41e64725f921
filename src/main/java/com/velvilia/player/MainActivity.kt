package com.velvilia.player

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.media3.common.util.Log

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Silence Media3 logging
        Log.setLogStackTraces(false)
        // Int.MAX_VALUE is above every Media3 log level, so no message passes the threshold.
        Log.setLogLevel(Int.MAX_VALUE)
        // Non-mobile builds lock the activity to landscape; mobile builds keep the default
        // orientation.
        if (!BuildConfig.IS_MOBILE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        enableEdgeToEdge()
        //app
        setContent {
            App(
                onException = {
                }
            )
        }
    }
}
