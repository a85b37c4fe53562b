/*
 * ImageView that pans and pinch-zooms its image through a Matrix, optionally gliding after a drag.
 * onTouch sets mode to ONE_POINT for a drag or TWO_POINT for a pinch, and keeps the last move
 * delta in speed. On release mode becomes NONE, and a Handler runnable firing every interval ms
 * applies speed, decays it and switches to END once it is nearly zero. Every change passes through
 * cheackMatrix, which clamps scale between m_fitscale and 10 and keeps the image over the view;
 * fitcenter sets m_fitscale and needs m_imagewidth/m_imageheight set and the view laid out first.
 * Line is a separate 2D geometry helper for intersections and angles.
 */
package jp.melvono.tomapps;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ZoomImageView extends ImageView implements View.OnTouchListener {

	private static final String TAG = "ZoomImageView";
	static final boolean D = false;
	/**
	 * redraw acts only in NONE (released, gliding); ACTION_MOVE acts only in ONE_POINT or
	 * TWO_POINT, so END and NONE ignore moves.
	 */
	enum Mode {
		NONE,
		ONE_POINT,
		TWO_POINT,
		END,
	}

	/**
	 * These defaults can be replaced by unprefixed XML attributes read in initView.
	 */
	private int interval = 20;
	private Handler handler = new Handler();
	private Matrix matrix = new Matrix();
	private Runnable runnable;

	private float oldDist = 0;
	/**
	 * Image sizes are divided by this in cheackMatrix to get their on-screen extent; fitcenter
	 * multiplies by it.
	 */
	private float scaledDensity = 1.0f;
	private float m_fitscale = 1.0f;

	private boolean inertial = true;
	private float speedDecRatio = 0.8f;
	private PointF previous = new PointF();
	private PointF speed = new PointF();

	/**
	 * Stays -1 until a caller sets it; fitcenter skips the scale calculation while either is not
	 * positive.
	 */
	int m_imagewidth = -1;
	int m_imageheight = -1;
	private Mode mode = Mode.NONE;

	public ZoomImageView(Context context) {
		this(context, null);
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context, attrs, defStyle);
	}

	/**
	 * The smaller ratio wins so the whole image fits: a 480x800 view, a 240x200 image and density
	 * 1.5 give xSc 3.0 and ySc 6.0, so 3.0 becomes both the scale and the minimum zoom. Exceptions
	 * are swallowed.
	 */
	public void fitcenter(Context context) {
    	try {
			DisplayMetrics ds = DBAccess.getDisplayMetrics(context);
			scaledDensity = ds.scaledDensity; 
			if ( scaledDensity <= 0 )
				scaledDensity = 1.0f;
			if (m_imagewidth > 0 && m_imageheight > 0) {
				float xSc = (float) getWidth() / m_imagewidth * scaledDensity;
				float ySc = (float) getHeight() / m_imageheight * scaledDensity;
				if (xSc < ySc) {
					matrix.setScale(xSc, xSc);
					m_fitscale = xSc;
				} else {
					matrix.setScale(ySc, ySc);
					m_fitscale = ySc;
				}
			}
			cheackMatrix();
			setImageMatrix(matrix);
			invalidate();
    	} catch ( Exception e ) {    		
    	}
	}

	public void DumpMatrix() {
		float[] values = new float[10];
		matrix.getValues(values);
		Log.d(TAG,"MPERSP_0 " + values[Matrix.MPERSP_0]);
		Log.d(TAG,"MPERSP_1 " + values[Matrix.MPERSP_1]);
		Log.d(TAG,"MPERSP_2 " + values[Matrix.MPERSP_2]);
		Log.d(TAG,"MSCALE_X " + values[Matrix.MSCALE_X]);
		Log.d(TAG,"MSCALE_Y " + values[Matrix.MSCALE_Y]);
		Log.d(TAG,"MSKEW_X " + values[Matrix.MSKEW_X]);
		Log.d(TAG,"MTRANS_X " + values[Matrix.MTRANS_X]);
		Log.d(TAG,"MTRANS_Y " + values[Matrix.MTRANS_Y]);
	}

	private void initView(Context context, AttributeSet attrs, int defStyle) {
		// ImageView only honours setImageMatrix when the scale type is MATRIX.
		setScaleType(ScaleType.MATRIX);

		if (attrs != null) {
			interval = attrs.getAttributeIntValue(null, "interval", 20);
			speedDecRatio = attrs.getAttributeFloatValue(null,
					"speedDecRatio", 0.8f);
			inertial = attrs.getAttributeBooleanValue(null, "inertial", true);
		}

		setOnTouchListener(this);

		if (inertial) {
			// Re-posts itself every interval ms while the view is attached. redraw does nothing
			// unless mode is NONE.
			runnable = new Runnable() {
				public void run() {
					redraw();
					handler.postDelayed(this, interval);
				}
			};
			handler.postDelayed(runnable, interval);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (runnable != null) {
			// Removing before posting keeps a re-attach from starting a second chain that would
			// tick twice per interval.
			handler.removeCallbacks(runnable);
			handler.postDelayed(runnable, interval);
		}
	}

	// A view taken off the screen stops its glide ticks; they start again if it comes back.
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (runnable != null) handler.removeCallbacks(runnable);
	}

	/**
	 * Each tick shifts the image by speed and scales speed by speedDecRatio; with 0.8, an x speed
	 * of 20 runs 20, 16, 12.8... and drops below 1 on the 14th tick. Mode turns END as soon as
	 * either axis does, so the other axis stops too.
	 */
	private void redraw() {

		if (mode == Mode.NONE) {
			previous.set(previous.x + speed.x, previous.y + speed.y);
			matrix.postTranslate(speed.x, speed.y);
			speed.set(speed.x * speedDecRatio, speed.y * speedDecRatio);
			if (-1F < speed.x && speed.x < 1F) {
				speed.x = 0F;
				mode = Mode.END;
			}
			if (-1F < speed.y && speed.y < 1F) {
				speed.y = 0F;
				mode = Mode.END;
			}
			cheackMatrix();
			setImageMatrix(matrix);
		}
	}

	public boolean onTouch(View v, MotionEvent event) {
		boolean flag = false;
	 	ImageView imageview = (ImageView) v ;
		float scale;
		// Masking removes the pointer index so secondary finger events match the ACTION_POINTER_*
		// cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			speed.set(0, 0);
			previous.set(event.getX(), event.getY());
			mode = Mode.ONE_POINT;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			previous.set(event.getX(), event.getY());
			// A pinch starts only if the fingers are more than 10 px apart; otherwise mode stays
			// ONE_POINT.
			oldDist = spacing(event);
			if (oldDist > 10f) {
				midPoint(previous, event);
				mode = Mode.TWO_POINT;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			PointF current = new PointF(0, 0);
			PointF current2 = new PointF(0, 0);
			if (mode == Mode.ONE_POINT) {
				current.set(event.getX(), event.getY());
			} else if (mode == Mode.TWO_POINT) {
				midPoint(current, event);
			} else {
				return flag;
			}
			// In TWO_POINT, panning follows the midpoint between the two fingers.
			float x = current.x - previous.x;
			float y = current.y - previous.y;
			matrix.postTranslate(x, y);
			if (mode == Mode.TWO_POINT) {
				float[] values = new float[10];
				matrix.getValues(values);			
				float newDist = spacing(event);

				midPoint(current2, event);
				// The ratio is taken against the previous move, so zoom compounds: distance 100 to
				// 120 gives 1.2, and a scale of 2 becomes 2.4 about the midpoint; a step landing
				// at 10 or more, or at or below m_fitscale, is skipped.
				scale = newDist / oldDist;
				oldDist = newDist;
				if( values[Matrix.MSCALE_X] * scale < 10 && values[Matrix.MSCALE_X] * scale > m_fitscale)
					matrix.postScale(scale, scale, current2.x, current2.y);
			}
			// The last move delta becomes the glide velocity once the finger lifts.
			speed = new PointF(current.x - previous.x, current.y - previous.y);
			previous.set(current.x, current.y);
			break;

		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			// Lifting any finger ends the gesture, so after a pinch the remaining finger's moves
			// are ignored until a new ACTION_DOWN.
			mode = Mode.NONE;
			break;
		}
		cheackMatrix();
		imageview.setImageMatrix(matrix);
		// Returning true keeps the rest of the gesture coming to this listener.
		return true;
	}

	/**
	 * Scale X and Y are clamped separately to [m_fitscale, 10]; translation is then held between
	 * getWidth() minus the scaled width, and 0. A 720 px-wide image in a 480 px view may sit from
	 * -240 to 0; a 300 px one first gets 180, then 0, so it stays pinned left.
	 */
	private void cheackMatrix() {
		float m_maxscale = 10.0f;
		float[] values = new float[10];
		matrix.getValues(values);
		if ( values[Matrix.MSCALE_X] > m_maxscale ) {
			values[Matrix.MSCALE_X] = m_maxscale;
		}
		if ( values[Matrix.MSCALE_X] < m_fitscale ) {
			values[Matrix.MSCALE_X] = m_fitscale;
		}
		if ( values[Matrix.MSCALE_Y] > m_maxscale )
			values[Matrix.MSCALE_Y] = m_maxscale;
		if ( values[Matrix.MSCALE_Y] < m_fitscale ) {
			values[Matrix.MSCALE_Y] = m_fitscale;
		}
		float imagewidth = (values[Matrix.MSCALE_X] * m_imagewidth/scaledDensity) ;
		float imageheight = (values[Matrix.MSCALE_Y] * m_imageheight/scaledDensity) ;
		if (imagewidth - getWidth() < -values[Matrix.MTRANS_X]) {
			values[Matrix.MTRANS_X] = -imagewidth + getWidth();
		}
		if (values[Matrix.MTRANS_X] > 0)
			values[Matrix.MTRANS_X] = 0;
		if (imageheight - getHeight() < -values[Matrix.MTRANS_Y] ) {
			values[Matrix.MTRANS_Y] = -imageheight + getHeight();
		}
		if (values[Matrix.MTRANS_Y] > 0)
			values[Matrix.MTRANS_Y] = 0;
		matrix.setValues(values);
	}

	/**
	 * Trims a requested shift instead of clamping afterwards: an image wider than the view stops
	 * with its left edge at 0 or its right edge at the view's right, and a narrower one is kept
	 * wholly inside the view.
	 */
	private void contorledPostTransrate( float translate_x , float translate_y ) {
		float[] values = new float[10];
		matrix.getValues(values);

		float imagewidth;
		float imageheight;
		float now_right;
		float now_buttom;

		imagewidth = (values[Matrix.MSCALE_X] * m_imagewidth/scaledDensity) ;
		imageheight = (values[Matrix.MSCALE_Y] * m_imageheight/scaledDensity) ;

		now_right = values[Matrix.MTRANS_X] - getWidth();
		now_buttom = values[Matrix.MTRANS_Y] - getHeight();

		if (translate_x > 0) {
			if (imagewidth > getWidth()) {
				if (values[Matrix.MTRANS_X] + translate_x > 0) {
					translate_x = -values[Matrix.MTRANS_X];
				}	
			} else {
				if (imagewidth + now_right + translate_x > 0) {
					translate_x = -(imagewidth + now_right);
				}
			}
		} else if (imagewidth > getWidth()) {
			if (imagewidth + now_right + translate_x < 0) {
				translate_x = -(imagewidth + now_right);
			}
		} else {
			if (values[Matrix.MTRANS_X] + translate_x < 0) {
				translate_x = -values[Matrix.MTRANS_X];
			}
		}
		if (translate_y > 0) {
			if (imageheight> getHeight()) {
				if (values[Matrix.MTRANS_Y] + translate_y > 0) {
					translate_y = -values[Matrix.MTRANS_Y];
				}
			} else {
				if (imageheight + now_buttom + translate_y > 0) {
					translate_y = -(imageheight + now_buttom);
				}
			}
		} else if (imageheight > getHeight()) {
			if (imageheight + now_buttom + translate_y < 0) {
				translate_y = -(imageheight + now_buttom);
			}
		} else {
			if (values[Matrix.MTRANS_Y] + translate_y < 0) {
				translate_y = -values[Matrix.MTRANS_Y];
			}
		}
		matrix.postTranslate( translate_x , translate_y );
	}

	//2点間の距離を計算
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	//2点間の中心点を計算
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * type limits the intersection parameter: STRAIGHT accepts any value, HALF requires k ≥ 0,
	 * SEGMENT requires 0 ≤ k ≤ 1.
	 */
	static class Line {
		enum LineType {
			STRAIGHT, // 直線
			HALF, // 半直線
			SEGMENT, // 線分
		}

		/** 始点 */
		public PointF p1;

		/** 終点 */
		public PointF p2;

		/** 線のタイプ。直線、半直線、線分を指定する。nullの場合はSTRAIGHTとみなす */
		public LineType type;

		public Line(PointF p1, PointF p2) {
			this(p1, p2, null);
		}

		public Line(PointF p1, PointF p2, LineType type) {
			this.p1 = p1;
			this.p2 = p2;
			this.type = type == null ? LineType.STRAIGHT : type;
		}

		/**
		 * 2直線の交点の座標を求める。
		 * 直線同士が平行または点として重なって交差の判定できない場合や、交点が範囲外の場合、nullを返す。
		 * 上記以外の場合p1のインスタンスに座標の値を反映して返す。
		 *
		 * @param l 直線
		 * @return p1のインスタンスの座標を交点の値に変えて返す
		 */
		public PointF getIntersectionPoint(Line l) {
			// u is the parameter along this line and t along l, each checked against its own
			// line's type; for (0,0)->(2,0) and (1,-1)->(1,1), u = -2/-4 = 0.5 and t = 2/4 = 0.5,
			// giving (1,0).
			PointF p = null;

			PointF a = getVector(); // 自身のベクトル
			PointF b = l.getVector(); // 指定された直線のベクトル
			// ・a.cross(b)が0なら、平行または点として重なって交差しない
			if (cross(a, b) != 0.0) {
				PointF c = subtract(l.p1, this.p1);

				// 交点の計算
				float t, u;

				PointF ab = new PointF(b.x, b.y);
				u = cross(ab, c) / cross(ab, a);

				PointF q = subtract(this.p1, l.p1);
				t = cross(a, q) / cross(a, b);

				// ・半直線か線分なら交点は係数が0≦k か 0≦k≦1 でないといけない
				if (validateIntersect(u) && l.validateIntersect(t)) {
					a.x = a.x * u;
					a.y = a.y * u;
					this.p1.set(this.p1.x + a.x, this.p1.y + a.y);
					p = this.p1;
				}
			}

			return p;
		}

		/**
		 * 直線同士の角度を返す。単位はラジアン。
		 *
		 * @param l 指定する直線
		 * @return 角度[ラジアン]
		 */
		public float getAngle(Line l) {
			float angle = 0;

			final PointF a = getVector();
			final PointF b = l.getVector();
			// atan2 of cross and dot products gives the signed angle from this line to l, in (-π,
			// π]; (1,0) to (0,1) gives π/2.
			angle = (float) Math.atan2(a.x * b.y - a.y * b.x, a.x * b.x + a.y
					* b.y);

			return angle;
		}

		/**
		 * ベクトルを返す。
		 *
		 * @return ベクトル
		 */
		public PointF getVector() {
			return subtract(p2, p1);
		}

		/**
		 * 座標1から座標2を引く。
		 *
		 * @param p1 座標1
		 * @param p2 座標2
		 * @return 座標1から座標2を引いた座標
		 */
		public PointF subtract(PointF p1, PointF p2) {
			return new PointF(p1.x - p2.x, p1.y - p2.y);
		}

		private boolean validateIntersect(float k) {
			boolean ret = true; // 線のチェック

			// ・半直線か線分なら交点は係数が0<=k か 0≦k≦1 でないといけない
			if (LineType.HALF.equals(type)) {
				if (!(0f <= k))
					ret = false;
			} else if (LineType.SEGMENT.equals(type)) {
				if (!(0f <= k && k <= 1f))
					ret = false;
			}

			return ret;
		}

		private float cross(PointF a, PointF b) {
			return a.x * b.y - a.y * b.x;
		}

		@Override
		public String toString() {
			// Arrows mark the infinite ends: a straight line gets both, a half line only the one
			// past p2.
			String str = "";

			if (LineType.STRAIGHT.equals(type))
				str += "---> ";

			str += "(" + p1.x + ", " + p1.y + ") ---> (" + p2.x + ", " + p2.y
					+ ")";

			if (LineType.STRAIGHT.equals(type) || LineType.HALF.equals(type))
				str += " --->";

			return str;
		}
	}

}
