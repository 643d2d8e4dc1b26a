package com.LantaVex.Ripple.customwidget;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * A layout that, while its animation runs, shows circles growing out of its centre and fading,
 * one after another, behind its own children.
 */
public class RippleBackground extends RelativeLayout {

	private static final int RIPPLE_COUNT = 4;
	private static final int RIPPLE_DURATION = 2000;
	private static final float RIPPLE_SCALE = 6.0f;
	private static final float RIPPLE_RADIUS_DP = 32;
	private static final int RIPPLE_COLOR = 0xFF0099CC;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final ArrayList<RippleView> rippleViews = new ArrayList<RippleView>();
	private final ArrayList<ObjectAnimator> animators = new ArrayList<ObjectAnimator>();
	private boolean animationRunning = false;

	public RippleBackground(Context context) {
		this(context, null);
	}

	public RippleBackground(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(RIPPLE_COLOR);

		// Side of each circle's square, twice the radius: 64 dp, which is 128 px at density 2.0.
		int size = (int) (2 * RIPPLE_RADIUS_DP * getResources().getDisplayMetrics().density);
		LayoutParams params = new LayoutParams(size, size);
		params.addRule(CENTER_IN_PARENT, TRUE);

		// The circles are added before the layout's own children are inflated, so they are
		// drawn underneath them. Each starts a quarter of the cycle after the previous one.
		for (int i = 0; i < RIPPLE_COUNT; i++) {
			RippleView rippleView = new RippleView(context);
			rippleView.setVisibility(INVISIBLE);
			addView(rippleView, params);
			rippleViews.add(rippleView);

			ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(rippleView,
					PropertyValuesHolder.ofFloat("scaleX", 1.0f, RIPPLE_SCALE),
					PropertyValuesHolder.ofFloat("scaleY", 1.0f, RIPPLE_SCALE),
					PropertyValuesHolder.ofFloat("alpha", 1.0f, 0f));
			// Each cycle grows a circle from 1x to 6x its size (64 dp to 384 dp across) while it
			// fades out, then restarts.
			animator.setRepeatCount(ValueAnimator.INFINITE);
			animator.setRepeatMode(ValueAnimator.RESTART);
			animator.setDuration(RIPPLE_DURATION);
			// Integer arithmetic gives delays of 0, 500, 1000 and 1500 ms for the four circles.
			animator.setStartDelay(i * RIPPLE_DURATION / RIPPLE_COUNT);
			animators.add(animator);
		}
	}

	public void startRippleAnimation() {
		// The flag keeps a second call from restarting animators that are already running.
		if (!animationRunning) {
			// Transparent until each circle's own delay has passed.
			for (RippleView rippleView : rippleViews) {
				rippleView.setAlpha(0f);
				rippleView.setVisibility(VISIBLE);
			}
			for (ObjectAnimator animator : animators) {
				animator.start();
			}
			animationRunning = true;
		}
	}

	public void stopRippleAnimation() {
		if (animationRunning) {
			for (ObjectAnimator animator : animators) {
				animator.cancel();
			}
			for (RippleView rippleView : rippleViews) {
				// cancel leaves each circle at its last scale and alpha, so hiding keeps a frozen
				// circle off screen.
				rippleView.setVisibility(INVISIBLE);
			}
			animationRunning = false;
		}
	}

	/*One filled circle the size of the view*/
	private class RippleView extends View {

		public RippleView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Integer division: a 65 px view gets a radius of 32.
			float radius = Math.min(getWidth(), getHeight()) / 2;
			canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, paint);
		}
	}
}
