/*
 * Reads the drawer's direction, child ids, offsets and tap flags from XML attributes, then finds
 * the handle and content children once inflation ends. A single boolean, expanded, drives
 * everything. open and close change it, show or hide the content and request a layout. onMeasure
 * gives the content the space the handle and topOffset leave along the drawer's axis. onLayout
 * then places the handle at the starting edge or the far edge, with the content beside it.
 */
package com.drarorio.android.cosmo;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;

/**
 * A drawer whose handle sits at the edge that its direction names. A tap on the handle opens the
 * content across the drawer, with the handle moved to the far edge, and closes it again.
 */
public class MultiDirectionSlidingDrawer extends ViewGroup {

	/**
	 * The int read from the direction attribute is compared with these; without the attribute the
	 * drawer runs bottom to top.
	 */
	private static final int RIGHT_TO_LEFT = 0, BOTTOM_TO_TOP = 1, LEFT_TO_RIGHT = 2, TOP_TO_BOTTOM = 3;
	/**
	 * Milliseconds, as TranslateAnimation.setDuration takes them.
	 */
	private static final int ANIMATION_DURATION = 300;

	public interface OnDrawerCloseListener {
		void onDrawerClosed();
	}

	/**
	 * handleId and contentId must name descendants of this view, since both are used below without
	 * checks. The offsets are pixels; getDimension gives a float that the cast truncates, e.g.
	 * 10.7 becomes 10.
	 */
	private final int handleId, contentId, direction, bottomOffset, topOffset;
	private final boolean allowSingleTap, animateOnClick;
	private View handle, content;
	/**
	 * Only open and close change this; onLayout reads it to pick the handle position.
	 */
	private boolean expanded;
	private OnDrawerCloseListener onDrawerCloseListener;

	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiDirectionSlidingDrawer);
		direction = a.getInt(R.styleable.MultiDirectionSlidingDrawer_direction, BOTTOM_TO_TOP);
		handleId = a.getResourceId(R.styleable.MultiDirectionSlidingDrawer_handle, 0);
		contentId = a.getResourceId(R.styleable.MultiDirectionSlidingDrawer_content, 0);
		bottomOffset = (int) a.getDimension(R.styleable.MultiDirectionSlidingDrawer_bottomOffset, 0);
		topOffset = (int) a.getDimension(R.styleable.MultiDirectionSlidingDrawer_topOffset, 0);
		allowSingleTap = a.getBoolean(R.styleable.MultiDirectionSlidingDrawer_allowSingleTap, true);
		animateOnClick = a.getBoolean(R.styleable.MultiDirectionSlidingDrawer_animateOnClick, true);
		a.recycle();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		handle = findViewById(handleId);
		content = findViewById(contentId);
		// The content starts hidden to match expanded being false.
		content.setVisibility(GONE);
		// Without allowSingleTap no listener is set, so the drawer opens only when code calls
		// open, animateOpen or animateToggle.
		if (allowSingleTap)
			handle.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Either branch closes through close(), so only opening slides.
					if (animateOnClick)
						animateToggle();
					else if (expanded)
						close();
					else
						open();
				}
			});
	}

	private boolean isVertical() {
		return direction == BOTTOM_TO_TOP || direction == TOP_TO_BOTTOM;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		measureChild(handle, widthMeasureSpec, heightMeasureSpec);
		// Vertical example: height 800, handle height 60, topOffset 20 gives 720 for the content's
		// height, at full width. Math.max below keeps a handle larger than the view from producing
		// a negative size.
		int free = isVertical() ? height - handle.getMeasuredHeight() - topOffset
				: width - handle.getMeasuredWidth() - topOffset;
		content.measure(
				MeasureSpec.makeMeasureSpec(isVertical() ? width : Math.max(0, free), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(isVertical() ? Math.max(0, free) : height, MeasureSpec.EXACTLY));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l, height = b - t;
		int hw = handle.getMeasuredWidth(), hh = handle.getMeasuredHeight();
		// Centres the handle on the cross axis; each case below overwrites only the coordinate
		// along the drawer's axis. Width 480 and handle width 100 give hx 190.
		int hx = (width - hw) / 2, hy = (height - hh) / 2;
		// The closed handle sits at the edge the drawer starts from; open, it moves to the far
		// edge and the content fills the rest.
		switch (direction) {
		case BOTTOM_TO_TOP:
			// Height 800, handle 60, bottomOffset 10, topOffset 20: closed, hy is 750, so the
			// handle pokes 10 pixels past the bottom edge; open, hy is 20 and the content spans 80
			// to 800.
			hy = expanded ? topOffset : height - hh + bottomOffset;
			content.layout(0, hy + hh, width, height);
			break;
		case TOP_TO_BOTTOM:
			// Closed, the handle sits bottomOffset pixels above the top edge. Open with the
			// numbers above, hy is 720 and the content fills 0 to 720.
			hy = expanded ? height - hh - topOffset : -bottomOffset;
			content.layout(0, 0, width, hy);
			break;
		case RIGHT_TO_LEFT:
			// The horizontal cases mirror the vertical ones, with x in place of y.
			hx = expanded ? topOffset : width - hw + bottomOffset;
			content.layout(hx + hw, 0, width, height);
			break;
		case LEFT_TO_RIGHT:
			hx = expanded ? width - hw - topOffset : -bottomOffset;
			content.layout(0, 0, hx, height);
			break;
		}
		handle.layout(hx, hy, hx + hw, hy + hh);
	}

	public void open() {
		expanded = true;
		// Visibility changes before requestLayout, so the coming layout pass places the
		// now-visible content at the new handle position.
		content.setVisibility(VISIBLE);
		requestLayout();
	}

	public void close() {
		// Returning early keeps the listener from firing for a drawer that was already closed.
		if (!expanded)
			return;
		expanded = false;
		content.setVisibility(GONE);
		requestLayout();
		if (onDrawerCloseListener != null)
			onDrawerCloseListener.onDrawerClosed();
	}

	/** Opens the drawer with the content sliding in from the handle's edge. */
	public void animateOpen() {
		open();
		// RELATIVE_TO_SELF values are fractions of the content's own size. For RIGHT_TO_LEFT the
		// content starts one full width to the right, at the handle's edge, and slides to 0.
		// BOTTOM_TO_TOP starts one full height lower.
		float dx = direction == RIGHT_TO_LEFT ? 1 : direction == LEFT_TO_RIGHT ? -1 : 0;
		float dy = direction == BOTTOM_TO_TOP ? 1 : direction == TOP_TO_BOTTOM ? -1 : 0;
		TranslateAnimation slide = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, dx, TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, dy, TranslateAnimation.RELATIVE_TO_SELF, 0);
		slide.setDuration(ANIMATION_DURATION);
		content.startAnimation(slide);
	}

	public void animateToggle() {
		if (expanded)
			close();
		else
			animateOpen();
	}

	/**
	 * Only one listener is kept; a later call replaces it, and null removes it.
	 */
	public void setOnDrawerCloseListener(OnDrawerCloseListener listener) {
		onDrawerCloseListener = listener;
	}
}
