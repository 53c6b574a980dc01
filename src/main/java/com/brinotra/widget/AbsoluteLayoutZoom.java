package com.brinotra.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.brinotra.activity.movie.ChoiceMovieActivity;

/**
 * The seat map viewport: a zoomWidth x zoomHeight area holding the seat grid. One finger drags it,
 * two fingers zoom it (a seat stays between ChoiceMovieActivity.min_box_size and max_box_size),
 * and a tap on a seat box (a view whose tag is the seat) reports that box.
 */
@SuppressWarnings("deprecation")
public class AbsoluteLayoutZoom extends AbsoluteLayout {

	public interface SeatClickListener {
		void MovieSeat(View view);
	}

	private int zoomWidth;
	private int zoomHeight;
	private SeatClickListener seatClickListener;
	private int touchSlop;
	private float scale = 1;
	private float downX, downY;
	/** Last finger position on screen; NaN until the next move re-anchors it. */
	private float lastX = Float.NaN, lastY;
	private float startDistance;
	private float startScale;
	private boolean moved;

	public AbsoluteLayoutZoom(Context context, int zoomWidth, int zoomHeight) {
		super(context);
		this.zoomWidth = zoomWidth;
		this.zoomHeight = zoomHeight;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setSeatClickListener(SeatClickListener listener) {
		seatClickListener = listener;
	}

	/** Puts the seat grid back at its home place and size, unzoomed and undragged. */
	public void setHoming() {
		scale = 1;
		setScaleX(1);
		setScaleY(1);
		setTranslationX(0);
		setTranslationY(0);
		if (getChildCount() > 0) {
			getChildAt(0).setLayoutParams(new AbsoluteLayout.LayoutParams(ChoiceMovieActivity.seatWidth,
					ChoiceMovieActivity.seatHeight, ChoiceMovieActivity.seatX, ChoiceMovieActivity.seatY));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(MeasureSpec.makeMeasureSpec(zoomWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(zoomHeight, MeasureSpec.EXACTLY));
		setMeasuredDimension(zoomWidth, zoomHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getRawX();
			downY = lastY = ev.getRawY();
			moved = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			moved = true;
			startDistance = distance(ev);
			startScale = scale;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			startDistance = 0;
			lastX = Float.NaN;
			break;
		case MotionEvent.ACTION_MOVE:
			if (ev.getPointerCount() > 1 && startDistance > 0) {
				zoom(startScale * distance(ev) / startDistance);
			} else if (ev.getPointerCount() == 1) {
				if (!moved && Math.hypot(ev.getRawX() - downX, ev.getRawY() - downY) > touchSlop) {
					moved = true;
				}
				if (moved && !Float.isNaN(lastX)) {
					drag(ev.getRawX() - lastX, ev.getRawY() - lastY);
				}
				lastX = ev.getRawX();
				lastY = ev.getRawY();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!moved && seatClickListener != null) {
				// Touch positions arrive in unzoomed coordinates, those of the children.
				View seat = findSeat(this, ev.getX(), ev.getY());
				if (seat != null) {
					seatClickListener.MovieSeat(seat);
				}
			}
			break;
		}
		return true;
	}

	/** Distance between the first two fingers on screen. */
	private float distance(MotionEvent ev) {
		return (float) Math.hypot(ev.getX(0) - ev.getX(1), ev.getY(0) - ev.getY(1)) * scale;
	}

	private void zoom(float newScale) {
		float box = Math.max(ChoiceMovieActivity.box_size, 1);
		scale = Math.max(ChoiceMovieActivity.min_box_size / box, Math.min(ChoiceMovieActivity.max_box_size / box, newScale));
		setScaleX(scale);
		setScaleY(scale);
		drag(0, 0);
	}

	/**
	 * Moves the map, kept so that a map larger than the parent covers it and a smaller one stays
	 * inside it.
	 */
	private void drag(float dx, float dy) {
		View parent = (View) getParent();
		if (parent == null) {
			return;
		}
		setTranslationX(clamp(getTranslationX() + dx, getLeft(), getWidth(), parent.getWidth()));
		setTranslationY(clamp(getTranslationY() + dy, getTop(), getHeight(), parent.getHeight()));
	}

	private float clamp(float translation, int start, int size, int parentSize) {
		// Edge of the zoomed map (zoomed about its centre) before translation.
		float edge = start + size / 2f - size * scale / 2f;
		float a = -edge;
		float b = parentSize - edge - size * scale;
		return Math.max(Math.min(a, b), Math.min(Math.max(a, b), translation));
	}

	/** The outermost view under (x, y) that carries a tag: a seat box. */
	private View findSeat(ViewGroup group, float x, float y) {
		for (int i = group.getChildCount() - 1; i >= 0; i--) {
			View child = group.getChildAt(i);
			if (x < child.getLeft() || x >= child.getRight() || y < child.getTop() || y >= child.getBottom()) {
				continue;
			}
			if (child.getTag() != null) {
				return child;
			}
			if (child instanceof ViewGroup) {
				View seat = findSeat((ViewGroup) child, x - child.getLeft(), y - child.getTop());
				if (seat != null) {
					return seat;
				}
			}
		}
		return null;
	}
}
