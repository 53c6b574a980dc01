package com.brinotra.widget.pull;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A vertical container: a header (spinner and label) above the refreshable view. Pulling down
 * while the view is at its top opens the header; releasing past the threshold starts a refresh
 * and calls the listener, and onRefreshComplete() closes the header again.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int PULL = 0;
	private static final int RELEASE = 1;
	private static final int REFRESHING = 2;
	/** The header opens at half the finger's travel. */
	private static final float FRICTION = 2.0f;

	private T refreshableView;
	private LinearLayout header;
	private ProgressBar headerProgress;
	private TextView headerText;
	private String pullLabel = "下拉刷新";
	private String releaseLabel = "松开刷新";
	private int state = PULL;
	/** Where the pull started, or -1 when no pull can start. */
	private float startY = -1;
	private int threshold;
	private int touchSlop;
	private OnRefreshListener onRefreshListener;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		threshold = (int) (60 * getResources().getDisplayMetrics().density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		header = new LinearLayout(context);
		header.setGravity(Gravity.CENTER);
		headerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		header.addView(headerProgress);
		headerText = new TextView(context);
		headerText.setPadding(threshold / 6, 0, 0, 0);
		header.addView(headerText);
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setState(PULL);
	}

	/** Called from the constructor: builds the inner view from the tag's attributes. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Whether the inner view shows its top, so a downward drag opens the header. */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	public void setPullLabel(String label) {
		pullLabel = label;
		setState(state);
	}

	public void setReleaseLabel(String label) {
		releaseLabel = label;
		setState(state);
	}

	/** Opens the header in its refreshing state and calls the listener, as a completed pull does. */
	public void setRefreshing() {
		if (state == REFRESHING) {
			return;
		}
		setState(REFRESHING);
		setHeaderHeight(threshold);
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh();
		}
	}

	public void onRefreshComplete() {
		setState(PULL);
		setHeaderHeight(0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (state == REFRESHING) {
			return false;
		}
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			startY = isReadyForPull() ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (startY < 0 && isReadyForPull()) {
				// The view reached its top during this gesture: the pull starts here.
				startY = ev.getY();
			}
			return startY >= 0 && ev.getY() - startY > touchSlop;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (state == REFRESHING || startY < 0) {
			return false;
		}
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_MOVE:
			int height = (int) Math.max(0, (ev.getY() - startY) / FRICTION);
			setHeaderHeight(height);
			setState(height >= threshold ? RELEASE : PULL);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			startY = -1;
			if (state == RELEASE) {
				setRefreshing();
			} else {
				setHeaderHeight(0);
			}
			break;
		}
		return true;
	}

	private void setState(int newState) {
		state = newState;
		headerProgress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		headerText.setText(state == REFRESHING ? "正在加载..." : state == RELEASE ? releaseLabel : pullLabel);
	}

	private void setHeaderHeight(int height) {
		LayoutParams lp = (LayoutParams) header.getLayoutParams();
		lp.height = height;
		header.setLayoutParams(lp);
	}
}
