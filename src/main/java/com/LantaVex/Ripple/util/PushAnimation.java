/*
 * Slides a view open or shut by animating its layout height over 300 ms. expand makes the view
 * visible, measures its natural height and grows it from 0 to that height. collapse shrinks it
 * from its current height to 0 and then hides it. Both use the same per-frame height update built
 * by slideAnimator.
 */
package com.LantaVex.Ripple.util;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

public class PushAnimation {

	View layoutObj;

	public PushAnimation(View layoutObj) {

		this.layoutObj = layoutObj;
	}

	public void expand() {

		try {

			layoutObj.setVisibility(View.VISIBLE);
			// Unspecified specs let the view report its full content height regardless of parent
			// limits, and that height becomes the animation's end value.
			final int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
			final int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);

			layoutObj.measure(widthSpec, heightSpec);

			ValueAnimator mAnimator = slideAnimator(0,
					layoutObj.getMeasuredHeight());

			mAnimator.setDuration(300);
			mAnimator.start();
		} catch (Exception e) {

		}
	}

	public void collapse() {
		// This is the laid-out height, so a view that has not been laid out yet collapses from 0.
		int finalHeight = layoutObj.getHeight();

		ValueAnimator mAnimator = slideAnimator(finalHeight, 0);

		mAnimator.setDuration(300);
		mAnimator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {

				// Height=0, but it set visibility to GONE
				layoutObj.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		mAnimator.start();
	}

	private ValueAnimator slideAnimator(int start, int end) {

		// Example: ofInt(0, 240) yields integer heights that rise from 0 to 240 over the set
		// duration.
		ValueAnimator animator = ValueAnimator.ofInt(start, end);

		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				// Update Height
				int value = (Integer) valueAnimator.getAnimatedValue();

				ViewGroup.LayoutParams layoutParams = layoutObj
						.getLayoutParams();
				// Writing the height and reapplying the params on each frame requests a new
				// layout, and that relayout is what makes the view appear to slide.
				layoutParams.height = value;

				layoutObj.setLayoutParams(layoutParams);
			}
		});
		return animator;
	}

}
