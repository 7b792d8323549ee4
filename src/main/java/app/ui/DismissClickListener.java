/*
 * Click handler that dismisses the PromoDialog through dismissAndMarkViewed(false); both kind
 * values make that same call, so kind does not change the outcome.
 */
package app.ui;

import android.view.View;

public final class DismissClickListener implements View.OnClickListener {
    public final PromoDialog dialog;
    public final int kind;

    public DismissClickListener(PromoDialog promoDialog, int i) {
        this.kind = i;
        this.dialog = promoDialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.dialog.dismissAndMarkViewed(false);
                return;
            default:
                this.dialog.dismissAndMarkViewed(false);
                return;
        }
    }
}
