/*
 * Handles the grant button on the music card's permission panel. If Android reports that a
 * rationale should be shown for read-storage, it opens this app's settings details page instead of
 * asking. Otherwise it requests read-storage and audio recording together and stores the request
 * object in the row's tag, where MusicTargetAdapter.onViewRecycled looks for it.
 */
package com.oe.platform.android.styles.sim.adapter

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import androidx.core.app.ActivityCompat
import app.permission.Permission
import app.permission.PermissionRequester
import io.reactivex.functions.Consumer
import com.oe.platform.android.activity.MainActivity

internal class PermissionRequestListener(
    val mainActivity: MainActivity,
    val holder: MusicHolder
) : View.OnClickListener {
    override fun onClick(v: View) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                mainActivity,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        ) {
            try {
                // If the settings screen cannot be opened, the exception is swallowed and the
                // click has no effect.
                mainActivity.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(
                            "package:com.oe.platform.android.white.neutral"
                        )
                    )
                )
            } catch (ignore: Exception) {
            }
        } else {
            val request = PermissionRequester(mainActivity)
                .requestEach(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO
                )
                .subscribe(object :
                    Consumer<Permission> {
                    override fun accept(permission: Permission) {
                        // A READ_STORAGE_PERMISSION broadcast is sent only when the result's granted
                        // flag is set and its name is read-storage; results for audio recording
                        // send nothing.
                        if (permission.granted) {
                            if (permission.name == Manifest.permission.READ_EXTERNAL_STORAGE) {
                                mainActivity.sendBroadcast(Intent("READ_STORAGE_PERMISSION"))
                            }
                        }
                    }
                })
            holder.itemView.tag = request
        }
    }
}
