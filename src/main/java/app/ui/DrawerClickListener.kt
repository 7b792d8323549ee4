package app.ui

import android.view.View
import ru.cyvezo.transport.activity.NewMainActivity

/**
 * Clicks of the menu sheet's rows; kind is the code DrawerBottomSheetDialogFragment gives each view
 * (text and icon of a row open the same thing). The sections are those of
 * NewMainActivity.openMenuSection and the tabs; the offer rows open the link the info view model
 * sent, the documents rows the region's information page; Questions the FAQ and News the news list.
 */
class DrawerClickListener(val sheet: DrawerBottomSheetDialogFragment, val kind: Int) : View.OnClickListener {

    override fun onClick(view: View?) {
        val activity = sheet.activity as? NewMainActivity
        when (kind) {
            0 -> sheet.dismiss()
            1, 3, 4 -> sheet.openLink(sheet.lastUrl)
            5, 6, 7 -> activity?.showInfo()
            2, 8 -> activity?.openProfileTab()
            10, 11 -> activity?.openTransportTab()
            12, 13 -> activity?.openHomeTab()
            14, 15 -> activity?.openMenuSection(DrawerBottomSheetDialogFragment.SELECT_ABOUT)
            9, 16 -> activity?.openMapTab()
            17, 18 -> activity?.openMenuSection(DrawerBottomSheetDialogFragment.SELECT_SUPPORT)
            19, 20 -> activity?.showFaq()
            21, 22 -> activity?.openNotification(0)
            23, 24 -> activity?.openMenuSection(DrawerBottomSheetDialogFragment.SELECT_HISTORY)
        }
        // A row that switched the screen leaves the sheet closed.
        if (kind != 0 && sheet.isVisible) sheet.dismiss()
    }
}
