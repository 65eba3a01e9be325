/*
 * A settings screen that binds six on/off switches and a font size picker to shared preferences.
 * onCreateView inflates the layout, loads each stored value into its control, then registers
 * listeners that write any change back and show a short toast. Every preference read and write
 * goes through fragmentContext, which falls back through several Context sources. onAttach and
 * onDetach set and clear the Context that fragmentContext tries first, and onDestroy dismisses the
 * last font dialog.
 */
package belvarel.vitaly.securitytestsmobilegazprom.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.services.settingsActivityReference
import belvarel.vitaly.securitytestsmobilegazprom.services.getSharedPrefBoolean
import belvarel.vitaly.securitytestsmobilegazprom.services.getSharedPrefBooleanInvertDefault
import belvarel.vitaly.securitytestsmobilegazprom.services.getSharedPrefInt
import belvarel.vitaly.securitytestsmobilegazprom.services.setSharedPrefBoolean
import belvarel.vitaly.securitytestsmobilegazprom.services.setSharedPrefInt

class InterfaceFragment : Fragment() {

    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    private var privateContext: Context? = null
    /**
     * Holds only the most recently created font dialog; each tap on the font panel replaces it, so
     * onDestroy can dismiss just that one.
     */
    private var dialog: AlertDialog? = null

    /**
     * Tries three sources in order: the attached Context, then the host activity's application
     * context, then the application context of settingsActivityReference. The !! makes the getter
     * throw if all three are unavailable.
     */
    private val fragmentContext: Context
        get() {
            privateContext?.let {
                return it
            }
            activity?.applicationContext?.let {
                return it
            }
            return settingsActivityReference!!.applicationContext
        }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val rootView = inflater.inflate(R.layout.fragment_interface, container, false)

        val examStatisticSwitch = rootView.findViewById<SwitchCompat>(R.id.examStatisticSwitch)
        val fontSettingsView = rootView.findViewById<TextView>(R.id.fontSettingsView)
        val fontPanelLayout = rootView.findViewById<LinearLayout>(R.id.fontPanelLayout)
        val animateSwitch = rootView.findViewById<SwitchCompat>(R.id.animateSwitch)
        val colorSwitch = rootView.findViewById<SwitchCompat>(R.id.colorSwitch)
        val timerSwitch = rootView.findViewById<SwitchCompat>(R.id.timerSwitch)
        val fullScreenSwitch = rootView.findViewById<SwitchCompat>(R.id.fullScreenSwitch)
        val exitSwitch = rootView.findViewById<SwitchCompat>(R.id.exitSwitch)

        //Отображение результатов экзаменационного тестирования
        examStatisticSwitch.isChecked = getSharedPrefBooleanInvertDefault(
                fragmentContext.getString(R.string.EXAM_STATISTIC_PREF),
                fragmentContext)
        // The listener is registered after isChecked is set from the stored value, so loading the
        // initial state neither writes the preference nor shows a toast.
        examStatisticSwitch.setOnCheckedChangeListener { _, isChecked ->
            setSharedPrefBoolean(
                fragmentContext.getString(R.string.EXAM_STATISTIC_PREF),
                isChecked,
                fragmentContext)
            if (isChecked)
                Toast.makeText(requireActivity(), "Отображение статистики включено", Toast.LENGTH_SHORT).show()
            else
                Toast.makeText(requireActivity(), "Отображение статистики отключено", Toast.LENGTH_SHORT).show()

        }

        //Анимация
        animateSwitch.isChecked = getSharedPrefBooleanInvertDefault(
                fragmentContext.getString(R.string.ANIMATE_TEST_PREF),
                fragmentContext)
        // The saved state is read with getSharedPrefBooleanInvertDefault, like the exam statistic
        // switch, but the write uses the plain setSharedPrefBoolean, as it does for every switch.
        animateSwitch.setOnCheckedChangeListener { _, isChecked ->
            setSharedPrefBoolean(
                getString(R.string.ANIMATE_TEST_PREF),
                isChecked,
                fragmentContext)
            if (isChecked)
                Toast.makeText(requireActivity(), "Анимация включена", Toast.LENGTH_SHORT).show()
            else
                Toast.makeText(requireActivity(), "Анимация выключена", Toast.LENGTH_SHORT).show()
        }

        // The remaining switches are read with getSharedPrefBoolean rather than the InvertDefault
        // variant used by the two switches above.
        colorSwitch.isChecked = getSharedPrefBoolean(
                fragmentContext.getString(R.string.COLOR_LIGHT_PREF),
                fragmentContext)
        colorSwitch.setOnCheckedChangeListener { _, isChecked ->
            setSharedPrefBoolean(
                fragmentContext.getString(R.string.COLOR_LIGHT_PREF),
                isChecked,
                fragmentContext)
            if (isChecked)
                Toast.makeText(requireActivity(), "Яркие цвета включены", Toast.LENGTH_SHORT).show()
            else
                Toast.makeText(requireActivity(), "Яркие цвета выключены", Toast.LENGTH_SHORT).show()
        }

        timerSwitch.isChecked = getSharedPrefBoolean(
                fragmentContext.getString(R.string.TIMER_HIDE_PREF),
                fragmentContext)
        // The meaning is inverted: checked stores true under TIMER_HIDE_PREF, which the toast
        // reports as the time display being turned off.
        timerSwitch.setOnCheckedChangeListener { _, isChecked ->
            setSharedPrefBoolean(
                fragmentContext.getString(R.string.TIMER_HIDE_PREF),
                isChecked,
                fragmentContext)
            if (isChecked)
                Toast.makeText(requireActivity(), "Отображение времени выключено", Toast.LENGTH_SHORT).show()
            else
                Toast.makeText(requireActivity(), "Отображение времени включено", Toast.LENGTH_SHORT).show()
        }

        fullScreenSwitch.isChecked = getSharedPrefBoolean(
                fragmentContext.getString(R.string.FULL_SCREEN_PREF),
                fragmentContext)
        fullScreenSwitch.setOnCheckedChangeListener { _, isChecked->
            setSharedPrefBoolean(
                fragmentContext.getString(R.string.FULL_SCREEN_PREF),
                isChecked,
                fragmentContext)
            if (isChecked)
                Toast.makeText(requireActivity(), "Полноэкранный режим включен", Toast.LENGTH_SHORT).show()
            else
                Toast.makeText(requireActivity(), "Полноэкранный режим выключен", Toast.LENGTH_SHORT).show()
        }

        exitSwitch.isChecked = getSharedPrefBoolean(
                getString(R.string.EXIT_PREF),
                fragmentContext)
        // When checked, this stores the flag that the toast describes as exiting on a double
        // press.
        exitSwitch.setOnCheckedChangeListener { _, isChecked ->
            setSharedPrefBoolean(
                getString(R.string.EXIT_PREF),
                isChecked,
                fragmentContext)
            if (isChecked)
                Toast.makeText(requireActivity(), "Выход по двойному нажатию включен", Toast.LENGTH_SHORT).show()
            else
                Toast.makeText(requireActivity(), "Выход по двойному нажатию выключен", Toast.LENGTH_SHORT).show()
        }

        // The stored font value uses 1 for small, 2 for medium and 3 for large. Any other value,
        // including 2, shows the medium label. For example, a stored 3 shows large_font, and a
        // stored 0 shows medium_font.
        when (getSharedPrefInt(
                fragmentContext.getString(R.string.FONT_PREF),
                fragmentContext)) {
            1 -> fontSettingsView.text = fragmentContext.getString(R.string.small_font)
            3 -> fontSettingsView.text = fragmentContext.getString(R.string.large_font)
            else -> fontSettingsView.text = fragmentContext.getString(R.string.medium_font)
        }

        // Each tap builds a new dialog that lists the three font labels in the same order as the
        // stored codes.
        fontPanelLayout.setOnClickListener{
            val items = arrayOf(
                    fragmentContext.getString(R.string.small_font),
                    fragmentContext.getString(R.string.medium_font),
                    fragmentContext.getString(R.string.large_font))

            val builder = AlertDialog.Builder(fragmentContext, R.style.AppCompatAlertDialogStyle)
            builder.setTitle("Выберите размер")
            // The item index is 0-based while the stored code is 1-based, so the code saved is
            // index plus one. For example, picking the first item (index 0) stores 1 and sets the
            // small label. The stored value and the label are updated together so the label
            // matches without rebuilding the view.
            builder.setItems(items) { _, item ->
                when (item) {
                    0 -> {
                        setSharedPrefInt(
                            fragmentContext.getString(R.string.FONT_PREF),
                            1,
                            fragmentContext)
                        fontSettingsView.text = fragmentContext.getString(R.string.small_font)
                    }
                    1 -> {
                        setSharedPrefInt(
                            fragmentContext.getString(R.string.FONT_PREF),
                            2,
                            fragmentContext)
                        fontSettingsView.text = fragmentContext.getString(R.string.medium_font)
                    }
                    2 -> {
                        setSharedPrefInt(
                            fragmentContext.getString(R.string.FONT_PREF),
                            3,
                            fragmentContext)
                        fontSettingsView.text = fragmentContext.getString(R.string.large_font)
                    }
                }
            }
            // Keeping the reference lets onDestroy dismiss the dialog if the fragment is destroyed
            // while the dialog is showing.
            dialog = builder.create()
            dialog?.show()
        }

        return rootView
    }

    /**
     * Saves the Context here so fragmentContext can use it first for as long as the fragment stays
     * attached.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        privateContext = context
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so the fragment does not keep holding the Context after detaching;
        // fragmentContext then falls back to the other sources.
        privateContext = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses only the last dialog created by the font panel. If the panel was never tapped,
        // the field is null and nothing happens.
        dialog?.dismiss()
    }

    companion object {
        /**
         * Creates a fragment with no arguments; all of its state comes from shared preferences
         * when the view is created.
         */
        fun newFragment(): InterfaceFragment {
            return InterfaceFragment()
        }
    }
}
