/*
 * Back-press callback whose action depends on kind. Most kinds cast target to one sheet or dialog
 * class and dismiss it, and kind 7 stops reading on the home screen. Kind 23 first decides whether
 * the current activity should also handle the back press. Any kind not listed, such as the 24 set
 * by the Function1 constructor, invokes target with this callback. The fragment constructors
 * always start enabled, while the Function1 constructor takes its enabled state from the caller. A
 * kind that does not match the target's class throws ClassCastException on the first back press.
 */
package app.ui;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import kotlin.jvm.functions.Function1;

import ru.cyvezo.transport.App;
import ru.cyvezo.transport.activity.FastPayActivity;
import ru.cyvezo.transport.activity.NewMainActivity;
import app.background.CardNavigationFragment;

public final class BackPressDismissCallback extends OnBackPressedCallback {
    /**
     * Selects the branch in handleOnBackPressed; each case shows which class it expects target to
     * be.
     */
    public final int kind;
    /**
     * A fragment for the sheet kinds, or the Function1 to call for kind 24.
     */
    public final Object target;

    public BackPressDismissCallback(Fragment fragment, int i) {
        super(true);
        this.kind = i;
        this.target = fragment;
    }

    /** A sheet that names only itself: the ticket sheet (kind 1), the restore sheet (21) or the card-edit sheet (18). */
    public BackPressDismissCallback(Fragment fragment) {
        // The type checks run in order, so a fragment that is neither of the first two classes
        // gets kind 18 and must be a VirtualCardBottomSheetFragment.
        this(fragment, fragment instanceof BleVCardTicketInfoFragment ? 1 : fragment instanceof VirtualCardRestoreSheet ? 21 : 18);
    }

    /**
     * Sets kind 24: the given function receives this callback as its argument, so it can reach the
     * callback itself.
     */
    public BackPressDismissCallback(boolean z, Function1 onBackPressed) {
        super(z);
        this.kind = 24;
        this.target = onBackPressed;
    }

    @Override
    public final void handleOnBackPressed() {
        switch (this.kind) {
            case 0:
                ((BleVCardDialogFragment) this.target).dismiss();
                return;
            case 1:
                ((BleVCardTicketInfoFragment) this.target).dismiss();
                return;
            case 2:
                ((screens.CityBottomSheetDialogFragment) this.target).dismiss();
                return;
            case 3:
                ((CompleteOperationBottomSheet) this.target).dismiss();
                return;
            case 4:
                ((DrawerBottomSheetDialogFragment) this.target).dismiss();
                return;
            case 6:
                ((SubjectSelectionHost) this.target).dismiss();
                return;
            case 7:
                ((screens.HomeFragment) this.target).stopReading();
                return;
            case 8:
                ((SecondarySheet) this.target).dismiss();
                return;
            case 9:
                ((LanguageBottomSheetFragment2) this.target).dismiss();
                return;
            case 10:
                ((LanguageBottomSheetFragment) this.target).dismiss();
                return;
            case 11:
                ((PCardDetailsBottomSheet) this.target).dismiss();
                return;
            case 12:
                ((HelpSheet) this.target).dismiss();
                return;
            case 13:
                ((RegionBottomSheetFragment) this.target).dismiss();
                return;
            case 14:
                ((ServicePointBottomSheet) this.target).dismiss();
                return;
            case 15:
                ((NfcReader) this.target).dismiss();
                return;
            case 16:
                ((BleSheet) this.target).dismiss();
                return;
            case 17:
                ((MonthPickerFragment) this.target).dismiss();
                return;
            case 18:
                ((VirtualCardBottomSheetFragment) this.target).dismiss();
                return;
            case 19:
                ((VirtualCardContinueSheet) this.target).dismiss();
                return;
            case 20:
                ((VirtualCardFirstBannerBottomSheet) this.target).dismiss();
                return;
            case 21:
                ((VirtualCardRestoreSheet) this.target).dismiss();
                return;
            case 22:
                ((ConfirmDialog) this.target).dismiss();
                return;
            case 23: {
                // Whatever the activity checks decide, the dialog is dismissed afterwards, and the
                // outer catch still dismisses it if a check throws.
                BottomSheetDialogFragment bottomSheetDialogFragment = (ClickableDialog) this.target;
                // The back press is forwarded only for NewMainActivity and FastPayActivity; for
                // any other current activity, or none, the dialog is just dismissed.
                FragmentActivity activity = App.getCurrentActivity();
                try {
                    if (activity instanceof NewMainActivity) {
                        NewMainActivity newMainActivity = (NewMainActivity) activity;
                        // Forward the back press to the activity when one of its panels is open
                        boolean goBack = newMainActivity.exitPressedOnce;
                        // Each check below runs only while goBack is still false, so the first
                        // condition that holds decides and the rest are skipped.
                        if (!goBack) {
                            try {
                                CardNavigationFragment navigation = newMainActivity.getTransportCardFragment();
                                if (navigation != null) {
                                    // A failure while reading the child sheet is swallowed, so the
                                    // remembered sheet below is still checked.
                                    try {
                                        Fragment childSheet = navigation.childSheet;
                                        // The child sheet counts only when it exists, is visible
                                        // and the navigation also records it as shown.
                                        if (childSheet != null && childSheet.isVisible() && navigation.childSheetShown) {
                                            goBack = true;
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }
                                if (!goBack) {
                                    RememberFragment sheet = newMainActivity.sheetFragment;
                                    if (sheet != null) {
                                        Fragment content = sheet.contentFragment;
                                        if (content != null && content.isVisible() && sheet.contentShown) {
                                            goBack = true;
                                        }
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        if (!goBack) {
                            try {
                                CardNavigationFragment navigation = newMainActivity.getTransportCardFragment();
                                if (navigation != null) {
                                    // The details panel forwards the back press only when it is
                                    // visible and its handlesBack flag is set.
                                    Fragment details = navigation.detailsPanel;
                                    if (details != null && details.isVisible()) {
                                        DetailsPanelFragment panel = navigation.detailsPanel;
                                        if (panel != null && panel.handlesBack) {
                                            goBack = true;
                                        }
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        if (!goBack) {
                            // As a last check, a visible splash also sends the back press to the
                            // activity.
                            goBack = newMainActivity.isSplashVisible();
                        }
                        if (goBack) {
                            // The forward happens before the dismiss below, so the activity
                            // handles the back press while this dialog is still showing.
                            newMainActivity.onBackPressed();
                        }
                    } else if (activity instanceof FastPayActivity) {
                        FastPayActivity fastPayActivity = (FastPayActivity) activity;
                        boolean goBack = fastPayActivity.exitPressedOnce;
                        if (!goBack) {
                            try {
                                Fragment overlay = fastPayActivity.overlayFragment;
                                // FastPayActivity has two checks: exitPressedOnce, or an overlay
                                // that exists, is visible and is recorded as shown.
                                goBack = overlay != null && overlay.isVisible() && fastPayActivity.overlayShown;
                            } catch (Exception ignored) {
                            }
                        }
                        if (goBack) {
                            fastPayActivity.onBackPressed();
                        }
                    }
                    bottomSheetDialogFragment.dismiss();
                    return;
                } catch (Exception ignored) {
                    bottomSheetDialogFragment.dismiss();
                    return;
                }
            }
            // For kind 24 this calls the function passed to the second constructor, with this
            // callback as its argument.
            default:
                ((Function1) this.target).invoke(this);
                return;
        }
    }
}
