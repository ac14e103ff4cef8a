/*
 * An EditText that tracks CommandSpan text, inserts variable spans at the cursor and offers a
 * group-variable popup. Picking a variable closes every popup and inserts its name. Picking the
 * import entry opens an ImportDialog; its callback posts a runnable that opens a PopupListDialog,
 * whose list callback posts another that closes the original popup and reopens the picker.
 */
package com.garvalio.views

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText
import com.garvalio.common.CommandSpan
import com.garvalio.common.PopupViewLayout
import com.garvalio.runtime.GroupVarManager
import com.garvalio.dataset.GroupVariable
import com.garvalio.dialogs.ImportDialog
import com.garvalio.data.FormContext
import com.garvalio.util.SpannableKt.insertVariableSpan
import com.garvalio.util.SpannableKt.toEditable
import com.garvalio.views.listBox.ListBoxObjectItem
import com.garvalio.views.popup.ListSource as ItemPopupList
import com.garvalio.views.popup.PopupItem as PopupList

class VarEditText(
    context: Context,
    attrs: AttributeSet?
) : EditText(context, attrs) {

    init {
        // Registered during construction, so later text, including setVarText, passes through the
        // watcher.
        addTextChangedListener(SpanTextWatcher(this, CommandSpan::class.java))
    }

    fun insertVariable(varName: String) {
        // The span goes in at selectionStart, the start of any selection.
        insertVariableSpan(varName, this.context, this.selectionStart, this.editableText)
    }

    fun showGroupPicker(groupContext: FormContext) {
        // The callback gets the popup and the picked index; its third argument is unused.
        GroupVarManager.INSTANCE.showVariablePopup(groupContext, this, false, null, null
        ) { popupList, index, _ ->
            val groupItem = (popupList as ItemPopupList).getItem(index) as ListBoxObjectItem<GroupVariable>
            // Item type 2 opens the import dialog, type 0 is a group variable
            when (groupItem.type) {
                2 -> {
                    ImportDialog(
                        groupContext,
                        GroupDialogCallback(this, groupContext, popupList)
                    ).show()
                }
                0 -> {
                    // find must return a layout for this view or the !! throws before the insert.
                    PopupViewLayout
                        .find(this)!!
                        .closeAll()
                    insertVariable(groupItem.item.name)
                }
                else -> {}
            }
        }
    }

    fun setVarText(value: String) {
        this.setText(toEditable(value, context))
    }

    private class GroupDialogCallback(
        val editText: VarEditText,
        val groupContext: FormContext,
        val popupList: PopupList
    ): (FormContext) -> Unit {
        /**
         * The context passed in is ignored; the stored groupContext is used later.
         */
        override fun invoke(groupContext: FormContext) {
            onImportCompleted(groupContext)
        }
        fun onImportCompleted(groupContext: FormContext) {
            // Posting runs the list dialog later on the view's queue, not inside the import
            // callback.
            editText.post(BuildListRunnable(this))
        }
    }

    private class ListLoadedCallback(
        val dialog: GroupDialogCallback
    ): (List<ListBoxObjectItem<GroupVariable>>) -> Unit {
        override fun invoke(list: List<ListBoxObjectItem<GroupVariable>>) {
            onListLoaded(list)
        }
        fun onListLoaded(list: List<ListBoxObjectItem<GroupVariable>>) {
            // The loaded list itself is unused; only its arrival triggers the refresh.
            dialog.editText.post(PopupRefreshRunnable(this))
        }
    }

    private class PopupRefreshRunnable(
        private val listCallback: ListLoadedCallback
    ): Runnable {
        override fun run() {
            // Closes just the popup that started the import, by its popupId, before
            // showGroupPicker opens a new one.
            PopupViewLayout
                .find(listCallback.dialog.editText)!!
                .close(listCallback.dialog.popupList.popupId)

            listCallback.dialog.editText.showGroupPicker(listCallback.dialog.groupContext)
        }
    }

    private class BuildListRunnable(
        private val callback: GroupDialogCallback
    ): Runnable {
        override fun run() {
            PopupListDialog(
                callback.editText,
                callback.groupContext,
                ListLoadedCallback(callback),
            ).show()
        }
    }
}
