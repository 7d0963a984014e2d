/*
 * Shows one of four background images, chosen by m_bitmapId, centred in the view, and splits that
 * image's area into four equal vertical strips that each select an image. onDraw decodes and draws
 * the current image. On the first draw after a size change it also stores the image's bounds in
 * m_rect and its width in m_rectWidth. onTouchEvent hit tests against those stored bounds, so a
 * draw must come before touches are handled. Touching a different strip updates the id, redraws
 * and notifies the TdaListener, while setBitmapId changes the id without notifying.
 */
package com.calvibex.audio.system.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.calvibex.audio.system.R;

public class TdaView extends View {

	private int m_width = 0;
	private int m_height = 0;
	private RectF m_rect = null;
	private int m_rectWidth = 0;
	/**
	 * Index of the shown image and the selected strip, 0 to 3.
	 */
	private int m_bitmapId = 0;

	public interface TdaListener {
		public void onClick(int id);
	}

	private TdaListener m_tdaListener = null;

	public void setTdaListener(TdaListener tdaListener) {
		m_tdaListener = tdaListener;
	}

	public TdaView(Context context) {
		super(context);
		init(context);
	}

	public TdaView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TdaView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public TdaView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(m_width == 0 || m_height == 0)  return;
		Paint paint = new Paint();
		Bitmap bmp = null;
		// The image is decoded again on every draw.
		if (m_bitmapId == 0) {
			bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.tda_bkg_0);
		} else if (m_bitmapId == 1) {
			bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.tda_bkg_1);
		} else if (m_bitmapId == 2) {
			bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.tda_bkg_2);
		} else if (m_bitmapId == 3) {
			bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.tda_bkg_3);
		}
		canvas.drawBitmap(bmp, m_width/2 - bmp.getWidth()/2, m_height/2 - bmp.getHeight()/2,
				paint);
		// The bounds come from the first bitmap drawn after a size change and stay fixed until
		// onSizeChanged clears them.
		if(m_rect == null)
		{
			m_rect = new RectF(m_width/2 - bmp.getWidth()/2, m_height/2 - bmp.getHeight()/2, m_width/2 + bmp.getWidth()/2, m_height/2 + bmp.getHeight()/2);
			if(m_rectWidth == 0)
			{
				m_rectWidth = (int) (m_rect.right - m_rect.left);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.e("devlog", event.getAction()+"");
		// Touches outside the image are not consumed. Inside it, every action, including moves,
		// runs the strip selection, so dragging across strips switches between them.
		if (m_rect.contains(event.getX(), event.getY())) {
			float x = event.getX() - m_rect.left;
			float y = event.getY() - m_rect.top;
			Log.e("devlog", event.getX()-m_rect.left+"");
			// Strip limits use integer quarters of the width; e.g. width 400 splits at 100, 200
			// and 300, and x equal to 400 matches no strip.
			if (x >= 0 && x < m_rectWidth / 4) {
				// The listener is called only when the selection actually changes.
				if (m_bitmapId != 0) {
					m_bitmapId = 0;
					invalidate();
					if (m_tdaListener != null)
						m_tdaListener.onClick(0);
				}
			} else if (x >= m_rectWidth / 4 && x < m_rectWidth / 2) {
				if (m_bitmapId != 1) {
					m_bitmapId = 1;
					invalidate();
					if (m_tdaListener != null)
						m_tdaListener.onClick(1);
				}
			} else if (x >= m_rectWidth / 2 && x < m_rectWidth / 4 * 3) {
				if (m_bitmapId != 2) {
					m_bitmapId = 2;
					invalidate();
					if (m_tdaListener != null)
						m_tdaListener.onClick(2);
				}
			} else if (x >= m_rectWidth / 4 * 3 && x < m_rectWidth) {
				if (m_bitmapId != 3) {
					m_bitmapId = 3;
					invalidate();
					if (m_tdaListener != null)
						m_tdaListener.onClick(3);
				}
			}
			return true;
		}
		return false;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		m_width = w;
		m_height = h;
		// The touch rectangle and its width are worked out again on the next draw.
		m_rect = null;
		m_rectWidth = 0;
	}

	public int getBitmapId() {
		return m_bitmapId;
	}

	/**
	 * Unlike a touch, this does not notify the listener.
	 */
	public void setBitmapId(int bitmapId) {
		if (m_bitmapId != bitmapId) {
			m_bitmapId = bitmapId;
			invalidate();
		}
	}

	private void init(Context context) {

	}

}
