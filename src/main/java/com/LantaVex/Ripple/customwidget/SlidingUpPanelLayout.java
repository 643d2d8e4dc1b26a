package com.LantaVex.Ripple.customwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Holds the main content (first child) and a panel over it (second child). The panel is either
 * up, covering the layout below a top offset, or down, showing only its top part at the bottom.
 * The panel follows a finger dragged from that top part and settles in the nearer state.
 */
public class SlidingUpPanelLayout extends ViewGroup {

	public enum PanelState {
		EXPANDED,
		COLLAPSED,
		DRAGGING
	}

	/*Height of the panel part left visible when collapsed; it is also the drag handle*/
	private static final int COLLAPSED_HEIGHT_DP = 68;
	/*Space left above the panel when expanded*/
	private static final int EXPANDED_TOP_DP = 120;

	private final int collapsedHeight;
	private final int expandedTop;
	private final int touchSlop;
	private PanelState panelState = PanelState.COLLAPSED;
	private float downY;
	private float dragStartTranslation;
	private boolean onHandle;

	public SlidingUpPanelLayout(Context context) {
		this(context, null);
	}

	public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		collapsedHeight = (int) (COLLAPSED_HEIGHT_DP * density);
		expandedTop = (int) (EXPANDED_TOP_DP * density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public PanelState getPanelState() {
		return panelState;
	}

	public void setPanelState(PanelState state) {
		// Jumps without animation. Before the first layout getHeight() is 0, so the offset is 0;
		// onLayout applies the real one.
		panelState = state;
		if (getChildCount() > 1) {
			getChildAt(1).setTranslationY(offsetFor(state));
		}
	}

	/*How far the panel is moved down from its expanded place in the given state*/
	private float offsetFor(PanelState state) {
		return state == PanelState.COLLAPSED ? maxOffset() : 0;
	}

	private float maxOffset() {
		// Collapsed offset. At density 3.0 in a 1920 px layout: 1920 - 360 - 204 = 1356 px. It is
		// 0 when the layout is shorter than both parts together.
		return Math.max(0, getHeight() - expandedTop - collapsedHeight);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);

		getChildAt(0).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		// The panel is as tall as the space below expandedTop. When moved down by maxOffset, its
		// top collapsedHeight px stay above the bottom edge.
		getChildAt(1).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(Math.max(0, height - expandedTop), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		getChildAt(0).layout(0, 0, width, height);
		// min keeps the panel's top from passing its bottom in a layout shorter than expandedTop.
		getChildAt(1).layout(0, Math.min(expandedTop, height), width, height);
		// A state set before the first layout, or a new size, is applied here.
		if (panelState != PanelState.DRAGGING) {
			getChildAt(1).setTranslationY(offsetFor(panelState));
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			View panel = getChildAt(1);
			// The panel's layout top is fixed and only translationY moves it, so the handle is
			// found from both.
			float handleTop = panel.getTop() + panel.getTranslationY();
			downY = event.getY();
			onHandle = downY >= handleTop && downY < handleTop + collapsedHeight;
			break;
		case MotionEvent.ACTION_MOVE:
			// Taps on the handle still reach its children; only a vertical move drags.
			if (onHandle && Math.abs(event.getY() - downY) > touchSlop) {
				startDrag();
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Returning true claims the rest of the gesture, and only for a down on the handle.
			return onHandle;
		case MotionEvent.ACTION_MOVE:
			if (panelState != PanelState.DRAGGING) {
				if (onHandle && Math.abs(event.getY() - downY) > touchSlop) {
					startDrag();
				} else {
					return onHandle;
				}
			}
			// Measured from the down point, so the movement within the slop is applied at once
			// when the drag starts.
			float offset = dragStartTranslation + event.getY() - downY;
			getChildAt(1).setTranslationY(Math.max(0, Math.min(maxOffset(), offset)));
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// On release after a drag, a halfway test decides: with maxOffset 1356, a panel less
			// than 678 px down expands.
			if (panelState == PanelState.DRAGGING) {
				// Settle in the state whose place is nearer.
				setPanelState(getChildAt(1).getTranslationY() < maxOffset() / 2
						? PanelState.EXPANDED : PanelState.COLLAPSED);
			}
			onHandle = false;
			return true;
		}
		return onHandle;
	}

	private void startDrag() {
		panelState = PanelState.DRAGGING;
		dragStartTranslation = getChildAt(1).getTranslationY();
	}
}
