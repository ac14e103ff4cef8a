package com.garvalio.common

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import com.garvalio.GarvalioApp
import com.garvalio.StringIds
import java.io.File

object FileIntentHelper {
    /**
     * Sets only the arguments that are non-null, so an absent subject, text, file or recipient
     * list adds no extra at all. The file goes through getFileUri, so that method's preconditions
     * also apply here.
     */
    private fun buildChooserIntent(activity: Activity,
                                   file: File?,
                                   mimeType: String,
                                   subject: String?,
                                   text: CharSequence?,
                                   emails: Array<String>?,
                                   chooserTitleRes:Int?): Intent {
        val builder = ShareCompat.IntentBuilder.from(activity)
        builder.setType(mimeType)
        if (file != null) {
            builder.setStream(getFileUri(activity, file))
        }
        if (emails != null) {
            builder.setEmailTo(emails)
        }
        if (subject != null) {
            builder.setSubject(subject)
        }
        if (text != null) {
            builder.setText(text)
        }
        if (chooserTitleRes != null) {
            // This overload takes a string resource id, and the builder resolves it when the
            // chooser is created.
            builder.setChooserTitle(chooserTitleRes)
        }

        val chooserIntent = builder.createChooserIntent()
        return chooserIntent
    }

    fun shareFile(context: Activity,
                  file : File?,
                  mimeType : String,
                  emails : Array<String>?,
                  subject : String?,
                  text: CharSequence?,
                  chooserTitle: String): Boolean {
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            if (subject != null) {
                putExtra(Intent.EXTRA_SUBJECT, subject)
            }
            if (text != null) {
                putExtra(Intent.EXTRA_TEXT, text)
            }
            if (file != null) {
                putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
            }
            if (emails != null) {
                putExtra(Intent.EXTRA_EMAIL, emails)
            }
        }
        // Only ActivityNotFoundException is caught and turned into false; any other exception
        // thrown by startActivity reaches the caller.
        return try {
            val chooser = Intent.createChooser(sendIntent, chooserTitle)
            context.startActivity(chooser)

            true
        }
        catch (e:ActivityNotFoundException) {
            false
        }

    }

    fun viewFileIntent(file: File, type: String): Intent {
        val intent = Intent(Intent.ACTION_VIEW)

        intent.setDataAndType(Uri.fromFile(file), type)
        return intent
    }

    fun sendFile(
        activity: Activity,
        file: File?,
        mimeType: String,
        subject: String?,
        text: CharSequence?,
        emails: Array<String>?,
        chooserTitleRes: Int?
    )
            : Boolean {
        // The split is at LOLLIPOP_MR1: from API 22 the ShareCompat content-URI path is used, and
        // below it the legacy shareFile path.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            val intent = buildChooserIntent(
                activity, file, mimeType, subject, text, emails, chooserTitleRes
            )
            try {
                activity.startActivity(intent)
                true
            } catch (e: ActivityNotFoundException) {
                false
            }
        } else {
            // shareFile needs a string title, so the resource is resolved here, and
            // StringIds.sendFileChooser is used when no title id was given.
            val title = activity.getString(chooserTitleRes?:StringIds.sendFileChooser)
            shareFile(
                activity, file, mimeType, emails, subject, text, title
            )
        }
    }
    /**
     * The applicationContext must implement GarvalioApp or the cast throws. The authority
     * "<appId>.FileProvider" must match the declared provider, and the file must lie under one of
     * its configured paths.
     */
    fun getFileUri(context : Context, file : File) : Uri {
        return FileProvider.getUriForFile(
            context,
            "${(context.applicationContext as GarvalioApp).appPackageName}.FileProvider",
            file
        )
    }

    /**
     * Only builds the intent; the caller must start it.
     */
    fun openFile(context: Context, file : File, type : String):Intent {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            // Without this grant the receiving app cannot read the content URI. Assigning flags
            // also replaces any flags set earlier.
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            intent.setDataAndType(getFileUri(context, file), type)
            return intent
        }
        return viewFileIntent(file, type)
    }
}
