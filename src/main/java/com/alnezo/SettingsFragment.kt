/*
 * Settings page: the mDNS name (live <name>.local preview, Apply stores it and restarts the
 * advertiser; a name that is not a host label is refused), theme light/dark (applied at once by
 * AppCompat), language en/th (stored, then MainActivity is recreated so LocaleHelper picks it up)
 * and the per-slot enable chips, which re-run CameraEngine.applySlotEnabled.
 */
package com.alnezo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import com.alnezo.databinding.FragmentSettingsBinding

class SettingsFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView. Helpers read it through ?. or return
     * early, so late callbacks do nothing.
     */
    private var binding: FragmentSettingsBinding? = null

    // One DNS label: letters, digits and inner hyphens, 1..63 characters.
    private val hostLabel = Regex("^[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?$")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentSettingsBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        val b = binding ?: return
        val ctx = requireContext()
        // The stored name is set before the text watcher is attached, so updatePreview is called
        // directly once for it.
        b.etMdnsName.setText(AppState.getMdnsName(ctx))
        updatePreview()
        b.etMdnsName.doAfterTextChanged { updatePreview() }
        b.btnApplyMdns.setOnClickListener { applyMdns() }

        // Theme and language chips act as pairs. refreshChips repaints both pairs from the stored
        // values rather than from the clicked chip.
        b.chipThemeLight.setOnClickListener { AppState.setTheme(ctx, "light"); refreshChips() }
        b.chipThemeDark.setOnClickListener  { AppState.setTheme(ctx, "dark"); refreshChips() }
        b.chipLangEn.setOnClickListener { setLang("en") }
        b.chipLangTh.setOnClickListener { setLang("th") }
        // The chip's index is the slot index: chipSlot0, chipSlot1 and chipSlot2 map to slots 0, 1
        // and 2.
        arrayOf(b.chipSlot0, b.chipSlot1, b.chipSlot2).forEachIndexed { slot, chip ->
            chip.setOnClickListener {
                // The stored flag is flipped before CameraEngine.applySlotEnabled runs, and that
                // call receives only the slot index.
                AppState.setSlotEnabled(ctx, slot, !AppState.isSlotEnabled(ctx, slot))
                CameraEngine.applySlotEnabled(slot)
                refreshChips()
            }
        }
        refreshChips()
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    /**
     * Trimmed, so "  kitty  " previews and is stored as kitty.
     */
    private fun enteredName() = binding?.etMdnsName?.text?.toString()?.trim() ?: ""

    private fun updatePreview() {
        // The preview shows whatever is typed, valid or not; only Apply checks it.
        binding?.tvMdnsPreview?.text = "${enteredName()}.local"
    }

    private fun applyMdns() {
        val ctx = requireContext()
        val name = enteredName()
        // "bad name!" fails on the space and the "!", "kitty-2" passes, and "-kitty" fails because
        // the first character must be a letter or digit.
        if (!hostLabel.matches(name)) {
            Toast.makeText(ctx, R.string.mdns_invalid, Toast.LENGTH_SHORT).show()
            return
        }
        AppState.setMdnsName(ctx, name)
        // Stored before the restart, so a later CameraService start that reads getMdnsName
        // advertises the same name.
        MdnsAdvertiser.restart(ctx, name, AppState.HTTP_PORT)
        AppState.appendLog("mDNS name set to $name")
        Toast.makeText(ctx, R.string.mdns_applied, Toast.LENGTH_SHORT).show()
    }

    private fun setLang(lang: String) {
        val ctx = requireContext()
        // Picking the current language returns here and skips recreating the activity.
        if (AppState.getLang(ctx) == lang) return
        AppState.setLang(ctx, lang)
        (activity as? MainActivity)?.recreateForConfigChange()
    }

    private fun refreshChips() {
        val b = binding ?: return
        val ctx = requireContext()
        val theme = AppState.getTheme(ctx)
        val lang = AppState.getLang(ctx)
        // Any theme but "dark" counts as light, and any language but "th" as English, so exactly
        // one chip of each pair is selected.
        showChip(b.chipThemeLight, theme != "dark")
        showChip(b.chipThemeDark, theme == "dark")
        showChip(b.chipLangEn, lang != "th")
        showChip(b.chipLangTh, lang == "th")
        arrayOf(b.chipSlot0, b.chipSlot1, b.chipSlot2).forEachIndexed { slot, chip ->
            showChip(chip, AppState.isSlotEnabled(ctx, slot))
        }
    }

    private fun showChip(chip: TextView, selected: Boolean) {
        chip.isSelected = selected
        chip.setBackgroundResource(if (selected) R.drawable.bg_chip_selected else R.drawable.bg_chip_unselected)
        // Selected chips get opaque white text (0xFFFFFFFF as an ARGB Int); the rest use
        // light_text_primary.
        chip.setTextColor(if (selected) 0xFFFFFFFF.toInt()
            else ContextCompat.getColor(requireContext(), R.color.light_text_primary))
    }
}
