/*
 * Shows PIN entry progress as a row of child views: a newly entered digit appears as a text view
 * with a delayed shrink animation, while earlier entries are shown as dots. updateIndicator is the
 * entry point; it compares the new position with currentDots to decide whether a digit was added
 * or removed, then replaces or removes children by index. Once there are more than maxDots entries
 * the row scrolls, dropping the leftmost child so the count stays at maxDots. Dot size, spacing
 * and text size are read only when views are built, so the setters affect only views created
 * afterwards.
 */
package ru.cyvezo.transport.utils.padHelper;

import anim.DotAnimationListener;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;


import ru.cyvezo.transport.App;

import androidx.core.content.ContextCompat;

import androidx.core.content.res.ResourcesCompat;
import ru.cyvezo.transport.R;
import android.util.TypedValue;

public class IndicatorDots extends LinearLayout {
   /**
    * Milliseconds, used for both the layout transition and the digit's shrink animation.
    */
   private static final int DEFAULT_ANIMATION_DURATION = 200;
   /**
    * Position passed to the last updateIndicator call, which is the number of entries made so far.
    */
   public int currentDots;
   public final Typeface typeface;
   public int maxDots;
   public final int dotBackground;
   public int diameter;
   public int numSize;
   public int spacing;
   public int indicatorType;

   public IndicatorDots(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      this.dotBackground = R.drawable.pin_indicator_dot;
      Context appContext = App.getAppContext();
      Typeface font = ResourcesCompat.getFont(appContext, R.font.app_font_regular);
      this.typeface = font;
      // All sizes are raw pixels: diameter and spacing feed LayoutParams directly, and numSize is
      // applied with text size unit COMPLEX_UNIT_PX.
      this.maxDots = 5;
      this.numSize = 40;
      this.diameter = 12;
      this.spacing = 12;
      this.indicatorType = 1;
   }

   public IndicatorDots(Context context) {
      this(context, (AttributeSet)null);
   }

   public IndicatorDots(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public static final View access$getDot(IndicatorDots dots) {
      return dots.getDot();
   }

   /**
    * Builds one square dot whose bottom margin is 45% of numSize, so 40 px text gives an 18 px
    * margin that lifts the dot above the bottom line the digits share.
    */
   private final View getDot() {
      View dot = new View(this.getContext());
      dot.setBackgroundResource(this.dotBackground);
      LayoutParams params = new LayoutParams(this.diameter, this.diameter);
      params.setMargins(this.spacing, 0, this.spacing, (int)((double)this.numSize * 0.45D));
      // bottom | center_horizontal
      params.gravity = 81;
      dot.setLayoutParams(params);
      return dot;
   }

   public int getIndicatorType() {
      return this.indicatorType;
   }

   @Override
   public final void onAttachedToWindow() {
      super.onAttachedToWindow();
      if (this.indicatorType != 0) {
         this.getLayoutParams();
         this.requestLayout();
      }
   }

   public void setDiameter(int diameter) {
      this.diameter = diameter;
   }

   public void setIndicatorType(int indicatorType) {
      this.indicatorType = indicatorType;
      this.removeAllViews();
      this.getContext();
      // Type 2 animates children as they are added and removed, and appearing children start with
      // no delay.
      if (this.indicatorType == 2) {
         LayoutTransition transition = new LayoutTransition();
         transition.setDuration(DEFAULT_ANIMATION_DURATION);
         transition.setStartDelay(LayoutTransition.APPEARING, 0L);
         this.setLayoutTransition(transition);
      }

   }

   public void setMaxDots(int maxDots) {
      this.maxDots = maxDots;
   }

   public void setNumSize(int numSize) {
      this.numSize = numSize;
   }

   public void setSpacing(int spacing) {
      this.spacing = spacing;
   }

   public final ScaleAnimation createHideAnimation(int position) {
      // Shrinks the view to nothing about its own centre, starting 300 ms after the animation is
      // started.
      ScaleAnimation animation = new ScaleAnimation(1.0F, 0.0F, 1.0F, 0.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
      animation.setDuration(DEFAULT_ANIMATION_DURATION);
      animation.setStartOffset(300L);
      animation.setAnimationListener(new DotAnimationListener(this, position, 1));
      return animation;
   }

   public final void updateIndicator(int position, String pinNumber) {
      // A position of zero or less clears the whole row and resets the count.
      if (position > 0) {
         // A larger position means a digit was entered, so the new digit is shown as text in its
         // slot.
         if (position > this.currentDots) {
            View dot = this.getDot();
            TextView digitView = new TextView(this.getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            // bottom | center_horizontal
            params.gravity = 81;
            params.setMargins(this.spacing, 0, this.spacing, 0);
            digitView.setTypeface(this.typeface);
            digitView.setLayoutParams(params);
            digitView.setText(pinNumber);
            digitView.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.pin_indicator_digit_text));
            digitView.setIncludeFontPadding(false);
            digitView.setSingleLine();
            digitView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.numSize);
            digitView.setPadding(0, 0, 0, 0);
            // Past the limit, for example maxDots 5 and position 6: removing the first child
            // leaves 4, slot 3 (the previous digit) is swapped for a dot, and the new digit goes
            // into slot 4, keeping 5 children.
            if (position > this.maxDots) {
               this.removeViewAt(0);
               if (this.maxDots - 2 > 0) {
                  this.removeViewAt(this.maxDots - 2);
                  this.addView(dot, this.maxDots - 2);
               }

               ScaleAnimation hideAnimation = this.createHideAnimation(this.maxDots - 1);
               digitView.startAnimation(hideAnimation);
               this.addView(digitView, this.maxDots - 1);
            } else {
               // Within the limit, for example position 3 with [dot, digit]: slot 1 becomes a dot
               // and the digit is added at slot 2; at position 1 there is no earlier slot to
               // replace.
               if (position - 2 >= 0) {
                  this.removeViewAt(position - 2);
                  this.addView(this.getDot(), position - 2);
               }

               ScaleAnimation hideAnimation = this.createHideAnimation(position - 1);
               digitView.startAnimation(hideAnimation);
               this.addView(digitView, position - 1);
            }
         } else if (position >= this.maxDots) {
            this.removeViewAt(this.maxDots - 1);
            this.addView(this.getDot(), 0);
         } else {
            // Otherwise the child at index position is removed, so position 2 drops the third
            // child.
            this.removeViewAt(position);
         }

         this.currentDots = position;
      } else {
         this.removeAllViews();
         this.currentDots = 0;
      }

   }
}
