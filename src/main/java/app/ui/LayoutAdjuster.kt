package app.ui

import androidx.constraintlayout.widget.ConstraintLayout
import ru.cyvezo.transport.R

/** Подгоняет ширину полосы секторов под первый значок (kind 0) или, если пейджер баланса кончается выше нижней подложки, привязывает его низ к разделителю с нулевой высотой (иначе). */
internal class LayoutAdjuster(
    private val owner: CardOperationsHost,
    private val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                val params = owner.sectorScroller.layoutParams
                // Child 0 must already be measured. Before its first layout the width is 0.
                params.width =
                    owner.sectorIconsStack.getChildAt(0).measuredWidth
                owner.sectorScroller.requestLayout()
            }
            else -> {
                // Failures, such as layout params that are not ConstraintLayout's, are ignored and
                // the layout stays as it is.
                try {
                    val pagerBottom = owner.balancePager.bottom
                    if (pagerBottom < owner.bottomGround.bottom) {
                        val layParams = owner.balancePager.layoutParams as ConstraintLayout.LayoutParams
                        layParams.bottomToBottom = R.id.separator
                        // In ConstraintLayout, height 0 means match-constraint, so the pager's
                        // height then follows its constraints.
                        layParams.height = 0
                        owner.balancePager.layoutParams = layParams
                    }
                } catch (ignored: Exception) {
                    // ignore
                }
            }
        }
    }
}
