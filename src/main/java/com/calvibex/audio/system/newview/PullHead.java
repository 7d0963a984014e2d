/*
 * Draws a dot that grows with the progress the caller sets, and once progress reaches 0.9 splits
 * it into five dots. The dots slide apart over m_duration ms, then one dot at a time is drawn
 * larger, stepping every 300 ms. setProgress drives the growth and onDraw makes the switch.
 * BarAnimation then fills m_current from the offsets in m_space, and startPointAnimation advances
 * index. Only setAnimation resets this shared state, so it must be called to stop the loop and
 * accept progress again.
 */
package com.calvibex.audio.system.newview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class PullHead extends View {

	private int m_width = 0;
	private int m_height = 0;
	private float m_progress = 0f;
	private int m_max = 5;
	/**
	 * m_space and m_current are sized from m_max when the view is built, and m_mapArray holds one
	 * entry per dot, so m_max must stay 5 unless all three change together.
	 */
	private float[] m_space = new float[m_max];
	private float[] m_current = new float[m_max];
	private boolean m_animation = false;
	private boolean m_export = false;
	private int index = 0;
	/**
	 * Highlight order: with offsets 0, -80, 80, -160 and 160 for dots 0 to 4, the sequence 3, 1,
	 * 0, 2, 4 sweeps from the leftmost dot to the rightmost.
	 */
	private int[] m_mapArray = { 3, 1, 0, 2, 4 };
	private int m_pointColor = Color.rgb(141, 190, 207);
	private int m_duration = 800;
	private AnimationListener m_animationListener = null;
	private Runnable m_tick = null;
	
	public static interface AnimationListener{
		public void animationFinish();
	}
	
	public void setAnimationListener(AnimationListener listener) {
		this.m_animationListener = listener;
	}

	public PullHead(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	public PullHead(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	public PullHead(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullHead(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		super.onSizeChanged(w, h, oldw, oldh);
		Log.d("", "");
		m_width = w;
		m_height = h;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		if (m_width > 0 && m_height > 0) {

			Paint paint = new Paint();

			paint.setAntiAlias(true);
			paint.setStrokeWidth(2);
			paint.setColor(m_pointColor);

			// Integer division truncates, so a height of 100 gives a base radius of 12. The drawn
			// radius multiplies progress in twice, so it grows with the square of progress.
			float baseRadius = m_height / 8;

			float radius = baseRadius * m_progress;

			if (m_progress >= 0.9) {

				// Clamping keeps the dots at one size on later frames, whatever value triggered
				// the switch.
				m_progress = 0.91f;
				
				if (!m_animation) {

					m_animation = true;
					// Dot i gets offset i/2 for even i and -(i+1)/2 for odd i, giving 0, -1, 1, -2
					// and 2 before scaling by 80.
					for (int i = 0; i < m_max; i++) {
						int diff = 0;
						if (i % 2 == 0) {
							diff = i / 2;
						}
						else {
							diff = -(i + 1) / 2 ;
						}

						m_space[i] = (diff) * 80f;
					}

					startAnimationMove();

				}

				if (m_animation) {

					if (!m_export) {

						// The local shadows the field. It picks which dot is drawn at 1.2 times
						// the radius on this frame.
						int index = m_mapArray[this.index % m_max];

						for (int i = 0; i < m_max; i++) {
								if (index == i) {
									canvas.drawCircle((m_width / 2 + m_current[i]), m_height / 2, 1.2f * radius * m_progress, paint);
								}
								else {
									canvas.drawCircle((m_width / 2 + m_current[i]), m_height / 2, radius * m_progress, paint);
								}
						}
					}
					else {
						for (int i = 0; i < m_max; i++) {
							canvas.drawCircle((m_width / 2 + m_space[i]), (m_height / 2), (radius * m_progress), paint);
						}
					}
					
				}

			}
			else {
				canvas.drawCircle((m_width / 2), (m_height / 2), (radius * m_progress), paint);
			}

		}
	}

	public void setProgress(float progress) {

		// Calls are ignored while animating, so progress changes do nothing until
		// setAnimation(false) resets the view.
		if (!m_animation) {
			m_progress = progress;
			invalidate();
		}
	}

	class BarAnimation extends Animation {

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {

			super.applyTransformation(interpolatedTime, t);

			Log.e("interpolatedTime", "   " + interpolatedTime);
			for (int i = 0; i < m_max; i++) {
				// Each dot moves linearly from the centre to its final offset as interpolatedTime
				// runs from 0 to 1.
				m_current[i] = m_space[i] * interpolatedTime;
			}
			invalidate();
		}
	}

	public void startAnimationMove() {

		BarAnimation animation = new BarAnimation();
		animation.setDuration(m_duration);
		startAnimation(animation);

		// Handler() binds to the calling thread's looper. The 1100 ms delay is fixed and does not
		// follow m_duration.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				startPointAnimation();
			}

		}, 1100);

	}

	public boolean isAnimation() {
		return m_animation;
	}

	/**
	 * Clears offsets, progress and the highlight counter, so the next setProgress starts from a
	 * single centred dot.
	 */
	public void setAnimation(boolean animation) {
		this.m_animation = animation;
		m_export = false;
		for (int i = 0; i < m_max; i++) {
			m_current[i] = 0;
		}

		m_progress = 0;
		index = 0;
	}

	public void startPointAnimation() {

		// Each tick reschedules itself every 300 ms until setAnimation(false) clears the flag. A
		// pending tick is replaced, so only one loop runs; the view's own queue holds the tick
		// while the view is detached and runs it when the view is attached again.
		if (m_animation) {

			removeCallbacks(m_tick);
			m_tick = new Runnable() {

				@Override
				public void run() {
					index++;

					invalidate();

					startPointAnimation();

				}

			};
			postDelayed(m_tick, 300);

		}
	}

	public int getPointColor() {
		return m_pointColor;
	}

	public void setPointColor(int pointColor) {
		this.m_pointColor = pointColor;
	}

	public int getDuration() {
		return m_duration;
	}

	public void setDuration(int duration) {
		// Only read when the spread animation starts, so a change applies to the next run.
		this.m_duration = duration;
	}
	
	
}
