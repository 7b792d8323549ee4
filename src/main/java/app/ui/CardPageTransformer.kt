package app.ui

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs

/** The card pagers' pages: the side pages shrink toward [kind] tenths of the card's height's loss (2: to 80%). */
class CardPageTransformer(val kind: Int) : ViewPager2.PageTransformer {
    override fun transformPage(page: View, position: Float) {
        page.scaleY = 1f - kind / 10f * abs(position).coerceAtMost(1f)
    }
}
