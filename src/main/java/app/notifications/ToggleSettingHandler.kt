/*
 * Turns a row's checked callback into a view-model edit: each call builds a SettingsToggleUpdate
 * for the new value and passes it to editSettings.
 */
package app.notifications

import app.chat.NotificationSettingsViewModel

// Maps a toggle row index to the settings update it applies.
class ToggleSettingHandler(
    private val viewModel: NotificationSettingsViewModel,
    private val index: Int
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // Row numbers follow on-screen order, while update indices follow field order, so some
        // pairs swap. For example, row 2 (daily digest) sends 4, and row 7 (mentions) sends 6. Any
        // row number outside 0 to 10 sends 11.
        when (index) {
            0 -> viewModel.editSettings(SettingsToggleUpdate(checked, 0))
            1 -> viewModel.editSettings(SettingsToggleUpdate(checked, 1))
            2 -> viewModel.editSettings(SettingsToggleUpdate(checked, 4))
            3 -> viewModel.editSettings(SettingsToggleUpdate(checked, 2))
            4 -> viewModel.editSettings(SettingsToggleUpdate(checked, 3))
            5 -> viewModel.editSettings(SettingsToggleUpdate(checked, 5))
            6 -> viewModel.editSettings(SettingsToggleUpdate(checked, 7))
            7 -> viewModel.editSettings(SettingsToggleUpdate(checked, 6))
            8 -> viewModel.editSettings(SettingsToggleUpdate(checked, 9))
            9 -> viewModel.editSettings(SettingsToggleUpdate(checked, 8))
            10 -> viewModel.editSettings(SettingsToggleUpdate(checked, 10))
            else -> viewModel.editSettings(SettingsToggleUpdate(checked, 11))
        }
    }
}
