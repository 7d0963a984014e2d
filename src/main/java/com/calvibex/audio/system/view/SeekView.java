/*
 * Draws a row of m_max copies of one bitmap as a segmented level bar and lets the user drag it to
 * a new level. onSizeChanged stores the view size and the pixels of touch travel per level. onDraw
 * spaces the bitmaps evenly and dims those at or past the current progress. onTouchEvent starts a
 * drag only when the press lands near the current level, updates m_progress while moving, and
 * reports the final value to a SeekbarListener on release. setProgress and setMax clamp or rescale
 * the bar and trigger a redraw.
 */
package com.calvibex.audio.system.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.calvibex.audio.system.R;

import java.util.Timer;

public class SeekView extends View{
	
	private int m_width = 0;
	/**
	 * Horizontal distance in pixels between the left edges of neighbouring bitmaps. It is
	 * recomputed on every draw and also used for touch hit testing, so it stays 0 until the first
	 * draw.
	 */
	private float m_subWidth = 0;
	private int m_height = 0;
	private int m_max = 15;
	private int m_progress = 0;
	private boolean m_lowVoice = false;
	private Bitmap m_bitmap = null;
	private Timer m_timer = null;
	private int m_currentProgress = 0;
	/**
	 * Pixels of touch travel per level, found by integer division of the width by m_max; e.g. 300
	 * px and 15 levels give 20.
	 */
	private int m_step = 0;
	private int m_offset = 0;
	/**
	 * Set by a press close to the current level and cleared on release. MOVE and UP events are
	 * ignored while it is false.
	 */
	private boolean m_isMove = false;
	/**
	 * valueChange receives the level on release, lockScrool gets true during a drag and false on
	 * release, and startTouch fires on every press.
	 */
	public interface SeekbarListener{
		public void valueChange(int value);
		public void lockScrool(boolean lock);
		public void startTouch();
	}
	private SeekbarListener m_seekbarListener = null;
	
	public void setSeekbarListener(SeekbarListener seekbarListener)
	{
		m_seekbarListener = seekbarListener;
	}

	public SeekView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	public SeekView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public SeekView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SeekView(Context context) {
		super(context);
		init();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		init();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		m_width = w;
		m_height = h;
		// Because of integer division, a touch in the leftover pixels at the right edge can map
		// above m_max; getProgress clamps it.
		m_step = m_width/m_max;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(m_width <= 0 || m_height <= 0) return;
		Paint paint = new Paint();
		{
			paint.setStyle(Paint.Style.STROKE);	
		}
		if(m_bitmap == null)
		{
			m_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.seekbar_rect);
		}
		// Places the last bitmap's right edge at the view's right edge; e.g. width 300, bitmap
		// width 20 and 15 levels give (300-20)/14 = 20 px spacing.
		m_subWidth = (float)(m_width - m_bitmap.getWidth())/(m_max-1);
		for(int i = 0; i < m_max; i ++)
		{
			// Segments below progress get alpha 180+5i normally or 255-5i in low-voice mode, so
			// segment 3 gets 195 or 240. All others get a flat 100.
			if(i < m_progress) {
				if (m_lowVoice) {
					paint.setAlpha(255 - i * 5);
				} else {
					paint.setAlpha(180 + i * 5);
				}
			}
			else 
			{
				paint.setAlpha(100);
			}
			// Each bitmap is centred vertically in the view.
			canvas.drawBitmap(m_bitmap, m_subWidth*i, m_height/2-m_bitmap.getHeight()/2, paint);
		}
		
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		int p = 0;
		switch (event.getAction()) 
		{
			case MotionEvent.ACTION_DOWN:{
				// A drag starts only within one spacing either side of the current level's
				// position. A progress of 0 is treated as 1 so the first segment can still be
				// grabbed; e.g. progress 5 with spacing 20 accepts x from 80 to 120.
				p = m_progress != 0 ? m_progress : 1;
				if(x >= (p-1)*m_subWidth && x <= m_subWidth*(p + 1)){
					m_isMove = true;
				}
				if(m_seekbarListener != null){
					m_seekbarListener.startTouch();
				}
			}break;
			case MotionEvent.ACTION_MOVE:{
				if(!m_isMove) return true;
				p = getProgress(x);
				if(m_progress != p)
				{
					m_progress = p;
					invalidate();
				}
				if(m_seekbarListener != null)
					m_seekbarListener.lockScrool(true);
			}break;
			case MotionEvent.ACTION_UP:{
				if(!m_isMove) return true;
				p = getProgress(x);
				if(m_progress != p)
				{
					m_progress = p;
					invalidate();
				}
				// The listener gets the value only on release, not during the move.
				if(m_seekbarListener != null)
					m_seekbarListener.valueChange(p);
				m_isMove = false;
				if(m_seekbarListener != null)
					m_seekbarListener.lockScrool(false);
			}break;
		}
		return true;
	}
	
	private int getProgress(float x)
	{
		// Maps a touch x to a level by whole steps, e.g. x 95 with step 20 gives 4, and limits the
		// result to 0..m_max.
		return Math.max(0, Math.min(m_max, (int)(x/m_step)));
	}
	
	public int getProgress() 
	{
		return m_progress;
	}

	public void setProgress(int progress) 
	{
		if(progress >= m_max) progress = m_max;
		if(progress <= 0) progress = 0;
		if(progress != m_progress)
		{
			m_progress = progress;
			invalidate();
		}
	}

	public int getMax() 
	{
		return m_max;
	}

	public void setMax(int max) 
	{
		m_max = max;
		// Recomputes the touch step for the new count; the drawing spacing follows on the next
		// draw.
		m_step = m_width/m_max;
		invalidate();
	}
	
	public boolean isLowVoice() {
		return m_lowVoice;
	}
	
	public void setLowVoice(boolean lowVoice) {
		m_lowVoice = lowVoice;
		invalidate();
	}

	private void init() {
	}
	

	
}
