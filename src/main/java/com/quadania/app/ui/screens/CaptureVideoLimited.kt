/*
 * Launches the system video capture, which writes to the Uri passed in, and reports whether it
 * succeeded.
 */
package com.quadania.app.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.contract.ActivityResultContract

internal class CaptureVideoLimited : ActivityResultContract<Uri, Boolean>() {
    override fun createIntent(context: Context, input: Uri): Intent {
        // The duration limit is in seconds and quality 0 is MediaStore's low quality; the grant
        // flags let the camera app read and write the output Uri.
        return Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, input)
            .putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30)
            .putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0)
            .putExtra("android.intent.extras.CAMERA_FACING", 1)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    /**
     * Only RESULT_OK counts as success; the returned intent is ignored because the video sits at
     * the caller's Uri.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
        return resultCode == Activity.RESULT_OK
    }
}
