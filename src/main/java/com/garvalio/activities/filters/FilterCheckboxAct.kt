/*
 * Edits a one-condition equality filter for a checkbox field, comparing it either with a fixed
 * checked or unchecked value or with a group variable. onCreate builds the form context and where
 * clause from intent extras. loadWhereClause then restores the checkbox or variable from the first
 * condition, and updateVisibility shows the matching control and help text. The variable popup
 * sets or clears the variable. The title bar actions either replace the clause with one new
 * condition, return it cleared, or cancel, passing the clause back as JSON in the result intent.
 */
package com.garvalio.activities.filters

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.CheckBox
import com.garvalio.R
import com.garvalio.activities.BaseActivity
import com.garvalio.common.FilterCondition
import com.garvalio.common.PopupViewLayout
import com.garvalio.common.WhereClause
import com.garvalio.databinding.FilterCheckboxBinding
import com.garvalio.runtime.GroupVarManager
import com.garvalio.dataset.GroupVariable
import com.garvalio.dialogs.ImportDialog
import com.garvalio.common.EntryType
import com.garvalio.data.FormContext
import com.garvalio.util.SpannableKt.insertVariableSpan
import com.garvalio.util.ViewKt
import com.garvalio.views.listBox.ListBoxObjectItem
import com.garvalio.views.popup.ListSource

class FilterCheckboxAct : BaseActivity() {

    /**
     * Built from the launch intent in onCreate; needed to look up group variables, show the
     * variable popup and open the import dialog.
     */
    private lateinit var groupContext : FormContext

    private var formName: String? = null

    /**
     * Both this and fieldName are copied into every condition the action button builds.
     */
    private var fullName: String? = null

    private var fieldName : String? = null

    /**
     * Parsed with valueOf from a required extra, so a missing extra or an unknown name throws
     * during onCreate.
     */
    lateinit private var entryType: EntryType

    lateinit private var whereClause: WhereClause

    // Set if the user has chosen a variable to test against.
    private var variable : GroupVariable? = null

    /**
     * Reads the checkbox each time instead of caching, so it always reflects the current view
     * state.
     */
    private val isValueChecked : Boolean
        get() {
            val checkBox =  findViewById<CheckBox>(R.id.cb_value)
            return checkBox.isChecked
        }

    private val variableName : String?
        get() {
            val v = variable
            return v?.name
        }

    private lateinit var bind: FilterCheckboxBinding

    /**
     * A chosen variable takes precedence; its name is inserted as a span at the end of the
     * variable help string, otherwise the help matches the checked state.
     */
    private fun updateHelpText() {
        val v = variable
        if (v != null) {
            val help = bind.help
            val helpText = Editable.Factory.getInstance().newEditable(getString(R.string.filterHelpVariable))!!
            insertVariableSpan(v.name, this, helpText.length, helpText)
            help.text = helpText
        }
        else {
            if (isValueChecked) {
                bind.help.setText(R.string.filterHelpChecked)
            }
            else {
                bind.help.setText(R.string.filterHelpUnchecked)
            }
        }
    }

    /**
     * Only the first condition is read, and only when it is EQUALS; a VALUE of "Y" checks the box,
     * while any other value leaves it in its layout default.
     */
    private fun loadWhereClause() {
        var v : GroupVariable? = null
        if (whereClause.conditions.size > 0) {
            val ifStatement = whereClause.conditions[0]
            if (ifStatement.operator == FilterCondition.FilterOperator.EQUALS) {
                val ifValue = ifStatement.filterValue
                if (ifValue.type != null) {
                    when (ifValue.type) {
                        FilterCondition.ValueType.VALUE -> {
                            if (ifValue.value == "Y") {
                                bind.cbValue.isChecked = true
                            }
                        }
                        FilterCondition.ValueType.GROUP_VAR -> {
                            val varName = ifValue.value
                            if (varName != null) {
                                // A GROUP_VAR with a null name leaves the variable null, so the
                                // screen falls back to the checkbox.
                                v = GroupVarManager.INSTANCE.getVariable(
                                    groupContext.groupAccess, varName)
                            }
                            variable = v
                        }
                        else -> {}
                    }
                }
            }
        }
    }

    /**
     * Set the visibility of the UI elements based on the current
     * filter settings. If the filter is based on a variable, show the
     * variable text with the variable name.
     */
    private fun updateVisibility() {
        val v = variable
        if (v != null) {
            val varText = bind.varText
            val text = Editable.Factory.getInstance().newEditable(getString(R.string.filterVarText))!!
            insertVariableSpan(v.name, this, text.length, text)
            varText.text = text

            // In variable mode the checkbox is hidden, so its value is ignored until the variable
            // is cleared.
            ViewKt.setVisible(bind.varText, true)
            ViewKt.setVisible(bind.cbValue, false)

        }
        else {
            ViewKt.setVisible(bind.varText, false)
            ViewKt.setVisible(bind.cbValue, true)
        }

        // Update the help text.
        updateHelpText()
    }

    override fun onActivityResult(requestCode : Int, resultCode : Int,
                                  data : Intent) {
        super.onActivityResult(requestCode, resultCode, data)

    }

    fun onAddVariable(view : View) {
        GroupVarManager.INSTANCE.showVariablePopup(groupContext,
                view, true, variableName, null) {
                popupList, position, isLongClick ->
                @Suppress("UNCHECKED_CAST")
                val item = (popupList as ListSource).getItem(position) as ListBoxObjectItem<GroupVariable>
                // The popup is dismissed before handling. Item type 0 selects the item's variable,
                // 1 clears it, and 2 opens the import dialog without changing the selection.
                PopupViewLayout.from(view).dismiss()
                when (item.type) {
                    0 -> {
                        variable = item.data as GroupVariable
                        updateVisibility()
                    }
                    1 -> {
                        variable = null
                        updateVisibility()
                    }
                    2 -> {
                        ImportDialog(groupContext, null).show()
                    }
                }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        bind = FilterCheckboxBinding.inflate(layoutInflater)
        setContentView(bind.root)

        val intent =
        getIntent()
        // This context, the binding and whereClause must all exist before loadWhereClause runs,
        // because it sets cbValue and resolves variables through groupContext.
        groupContext = FormContext(this, intent)

        val fieldNameView = bind.filterFieldName
        fieldNameView.text = intent.getStringExtra("com.garvalio.fieldTitle")

        fullName = intent.getStringExtra("com.garvalio.fullname")

        formName = intent.getStringExtra("com.garvalio.form")

        fieldName = intent.getStringExtra("com.garvalio.fieldName")

        val entry = intent.getStringExtra("com.garvalio.entryType")!!
        entryType = EntryType.valueOf(entry)
        // The clause is parsed from the incoming JSON extra in the context of the form name and
        // entry type.
        whereClause =
        WhereClause.makeWhereClause(intent.getStringExtra("com.garvalio.whereclause"), formName, entryType)

        loadWhereClause()
        updateVisibility()

        // Toggling the box only refreshes the help text; the value is read again when the action
        // button is pressed.
        bind.cbValue.setOnCheckedChangeListener { compoundButton, b ->
            updateHelpText()
        }
    }

    fun onTitlebarActionClick(view : View) {
        // The clause is cleared before adding, so the result always holds exactly one condition;
        // for example, an unchecked box with no variable gives EQUALS "N" as a VALUE.
        whereClause.clear()
        val v = variable
        val condition = if (v != null) {
            FilterCondition(FilterCondition.FilterOperator.EQUALS, fieldName,
                fullName, v.name, FilterCondition.ValueType.GROUP_VAR,
                entryType)
        }
        else {
            FilterCondition(FilterCondition.FilterOperator.EQUALS, fieldName,
                fullName, if (isValueChecked) "Y" else "N",
                FilterCondition.ValueType.VALUE, entryType)
        }

        whereClause.add(condition)

        // The launching intent is reused as the result, so its other extras go back to the caller
        // while the where clause extra is overwritten.
        val intent =
        getIntent()
        intent.putExtra("com.garvalio.whereclause",
                whereClause.jsonString)
        setResult(RESULT_OK, intent)
        finish()
    }

    fun onTitlebarOnBack(view : View) {
        // Cancelling returns no data, so the caller keeps its previous filter.
        setResult(RESULT_CANCELED)
        finish()
    }

    /**
     * Unlike back, this reports RESULT_OK with the cleared clause, so the caller can tell that the
     * filter was cleared rather than the edit cancelled.
     */
    fun onTitlebarOnClear(view : View) {
        whereClause.clear()
        val intent =
            getIntent()
        intent.putExtra("com.garvalio.whereclause",
            whereClause.jsonString)
        setResult(RESULT_OK, intent)
        finish()
    }
}
