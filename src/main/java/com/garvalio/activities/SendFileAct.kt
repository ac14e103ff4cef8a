/*
 * Lets the user send a form report file by email through a chooser, with an editable attachment
 * name, subject and message. The start helper puts the file path, display name and form name into
 * the launch intent, and onCreate reads them back into fields and fills the views, using default
 * text unless a non-empty message extra is given. The title bar action reads the edited views and
 * copies the file under a new name into the SD card temp directory if the name changed. It then
 * picks a MIME type from the extension and hands everything to FileIntentHelper.sendFile.
 */
package com.garvalio.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.garvalio.R
import com.garvalio.common.FileIntentHelper
import com.garvalio.common.Utils
import java.io.File

class SendFileAct : Activity() {
    /**
     * Full path of the file to send, taken from the "filename" extra; the File to attach is built
     * from it.
     */
    private var filename : String? = null

    /**
     * Name shown in the file name view; the edited name is compared against it to decide whether a
     * renamed copy is needed.
     */
    private var displayFileName : String? = null

    private var formName : String? = null

    /**
     * Only set when a non-empty "message" extra is present; otherwise it stays null and no
     * recipient is passed on.
     */
    private var eMailAddress : String? = null

    /**
     * When the back button is clicked this takes you back to the
     * previous screen.
     *
     * @param	view The back arrow.
    	 */ 
    fun onBackClick(view : View) { 
        finish() 
    }

    override fun onCreate(savedInstanceState : Bundle?) { 
        super.onCreate(savedInstanceState) 
        setContentView(R.layout.send_file) 

         val intent = getIntent() 
        filename = intent.getStringExtra("filename") 
        displayFileName = intent.getStringExtra("displayFileName") 

        formName = intent.getStringExtra("formname") 
        val message = intent.getStringExtra("message") 
        // A non-empty message extra means the caller supplies message, subject and address;
        // otherwise the subject is built in the "Formdeck Report: <name>" form that
        // onTitlebarActionClick later checks for.
        if (TextUtils.isEmpty(message) == false) { 
            val messageView =  findViewById<TextView>(R.id.message)
            messageView.text = message 
            val subjectView =  findViewById<TextView>(R.id.subject)
            subjectView.text = intent.getStringExtra("subject") 
            eMailAddress = intent.getStringExtra("eMailAdr") 
        } 
        else { 
            val messageView =  findViewById<TextView>(R.id.message)
            messageView.text = "Attached is a Formdeck report for the form ${formName}" 
            val subjectView =  findViewById<TextView>(R.id.subject)
            subjectView.text = "Formdeck Report: ${displayFileName}" 
        } 

        val tv =  findViewById<TextView>(R.id.file_name)
        tv.text = displayFileName 

        findViewById<View>(R.id.back).setOnClickListener {
            onBackClick(it) }
        findViewById<View>(R.id.titlebar_action).setOnClickListener {
            onTitlebarActionClick(it) }
    }

    fun onTitlebarActionClick(view : View) {
        val  fileNameView = findViewById<EditText>(R.id.file_name)
        val newFileName = fileNameView.text.toString() 

        // An empty name shows a toast and keeps the activity open.
        if (TextUtils.isEmpty(newFileName)) { 
            Toast.makeText(this, R.string.emptyFileName, Toast.LENGTH_LONG).show() 
            return 
        } 

        val  subjectView = findViewById<EditText>(R.id.subject)
        var subject = subjectView.text.toString() 

        var sendFile = File(filename) 
        if (newFileName != displayFileName) { 
            // Before copying, the original must exist, or a toast names the missing file and
            // nothing is sent.
            if (sendFile.exists() == false) { 
                val msg = getString(R.string.fileNotFound, displayFileName) 
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show() 
                return 
            } 

            // The subject only follows the rename while it still holds the default text, e.g.
            // "Formdeck Report: a.csv" renamed to b.csv becomes "Formdeck Report: b.csv"; a
            // subject the user typed is kept.
            if (subject == "Formdeck Report: ${displayFileName!!}") { 
                subject = "Formdeck Report: ${newFileName}" 
            } 
            // Now copy the original file to the new file name 
            // so we can send what they want. 
            Utils.prepareSDCardTempDir()
            val originalFile = sendFile 
            // The temp copy carries the new name so the attachment shows it; if the copy fails, a
            // toast appears and nothing is sent.
            val newFile = Utils.getSDCardTempFile(newFileName) 
            if (Utils.copyFile(originalFile, newFile) == false) { 
                Toast.makeText(this, R.string.copyFailed, Toast.LENGTH_LONG).show() 
                return 
            } 
            sendFile = Utils.getSDCardTempFile(newFileName) 
        } 

        // Either a one-element recipient array or null when no address was supplied.
        var eMail = if (eMailAddress != null) { arrayOf<String>(eMailAddress!!) } else null

        val  messageView = findViewById<EditText>(R.id.message)
        // The extension is lowercased before lookup, so "REPORT.PDF" is looked up as "pdf"; no
        // extension or an unknown one falls back to text/plain.
        val mimeType = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(sendFile.extension.lowercase()) ?: "text/plain"
        val dataAttached = FileIntentHelper.sendFile(this, sendFile,

            mimeType, subject, messageView.text, eMail, R.string.chooserTitle) 

        // The activity closes only when the helper reports the data was attached; otherwise it
        // stays open with a failure toast.
        if (dataAttached) { 
            finish() 
        } 
        else { 
            Toast.makeText(this, R.string.sendFailed, Toast.LENGTH_LONG).show() 
        } 
    }

    companion object {

        /**
         * Only sets the three file and form extras, so screens started this way always show the
         * default subject and message.
         */
        fun start(context: Context, fileName: String, displayName: String,
                  formName : String) {
            val intent = Intent(context, SendFileAct::class.java)

            intent.putExtra("filename", fileName)
            intent.putExtra("displayFileName", displayName)
            intent.putExtra("formname", formName)

            context.startActivity(intent)
        }
    }
}
