/*
 * Shows the categories from getFilterCategories in a searchable list inside an alert dialog.
 * Picking a row passes that category to the caller's listener and then closes the dialog. Each
 * edit of the search field re-filters the adapter, and the clear button empties the field, which
 * filters again. The dialog also closes itself whenever the fragment pauses.
 */
package belvarel.vitaly.securitytestsmobilegazprom.widgets

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.adapters.CategoryDialogAdapter
import belvarel.vitaly.securitytestsmobilegazprom.classes.CategoryClass
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnCategoryClickListeners
import belvarel.vitaly.securitytestsmobilegazprom.services.getFilterCategories

class CategoryFilterDialog :
    AppCompatDialogFragment() {
    /**
     * Set through the setter before the dialog is shown; while null, picking a category only
     * closes the dialog.
     */
    private var chooseListener: OnCategoryClickListeners? = null

    fun setOnChooseCategoryClickListeners(value: OnCategoryClickListeners) {
        chooseListener = value
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.category_filter_dialog, null)
        val recyclerView = view.findViewById<View>(R.id.categoryDialogList) as RecyclerView
        val inputSearch: EditText = view.findViewById(R.id.editDialogSearch)
        val clearButton: ImageButton = view.findViewById(R.id.clearDialog)

        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager =
            LinearLayoutManager(requireContext())
        val categories = getFilterCategories(requireContext())

        // Wraps the caller's listener so every pick also dismisses the dialog, after the caller
        // has been notified.
        val listener: OnCategoryClickListeners = object : OnCategoryClickListeners {
            override fun onClick(categoryClass: CategoryClass) {
                chooseListener?.onClick(categoryClass)
                this@CategoryFilterDialog.dismiss()
            }
        }

        val adapter = CategoryDialogAdapter(categories, listener)
        recyclerView.adapter = adapter

        inputSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            // Filters on the field's current text, trimmed, not on s; for example, typing "  fire
            // " filters on "fire".
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                adapter.filterData(inputSearch.text.toString().trim())
            }

            override fun afterTextChanged(s: Editable) {}
        })

        clearButton.setOnClickListener {
            // Text made only of spaces counts as blank and is left as it is; clearing real text
            // fires onTextChanged, which filters with an empty string.
            if (inputSearch.text.toString().isNotBlank()) {
                inputSearch.text.clear()
            }
        }

        builder.setView(view)
        builder.setTitle("Выберите категорию")

        // With a null handler the button only closes the dialog, which is AlertDialog's default
        // behaviour.
        builder.setPositiveButton("Закрыть", null)

        return builder.create()
    }

    companion object {
        fun newDialog(): CategoryFilterDialog {
            return CategoryFilterDialog()
        }
    }

    /**
     * Closes the dialog each time the fragment pauses, for example when the app goes to the
     * background, so it is not shown again on return.
     */
    override fun onPause() {
        super.onPause()
        this.dismiss()
    }
}
