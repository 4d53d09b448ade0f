/*
 * The app's activity initialises TimerEngine and Theme before composing AppRoot. On each resume it
 * syncs lock-screen visibility with the timer's running state and asks for notification
 * permission.
 */
package com.pelvator.zentimer

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

class MainActivity : ComponentActivity() {

    /**
     * This is a per-instance field, so it resets whenever the activity is recreated.
     */
    private var askedNotifPerm = false

    // 通知权限申请;结果不处理。
    private val notifPermLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TimerEngine.init(this)
        Theme.init(this)
        setContent { AppRoot() }
    }

    // 锁屏可见仅在计时运行时开启。
    private fun applyLockScreenVisibility() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) return
        // This is evaluated only on resume; a start or stop while the activity is in front is not
        // reflected here.
        setShowWhenLocked(TimerEngine.ui.value.running)
    }

    override fun onResume() {
        super.onResume()
        applyLockScreenVisibility()
        askNotificationPermission()
    }

    // 仅 Android 13+;本进程只申请一次。
    private fun askNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (askedNotifPerm) return
        // When permission is already granted it returns without setting the flag.
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) return
        askedNotifPerm = true
        try { notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) } catch (_: Throwable) {}
    }

    // 真正退出且未在计时时释放引擎持有的音频。
    override fun onDestroy() {
        super.onDestroy()
        // isFinishing excludes destroys caused by configuration changes, and a running timer keeps
        // its audio even when the activity finishes.
        if (isFinishing && !TimerEngine.ui.value.running) TimerEngine.releaseAudio()
    }
}
