/*
 * Paints soft shadows on a Canvas: straight edges as a linear gradient band and rounded corners as
 * radial gradient arcs, each drawn through a caller-supplied Matrix so it can be rotated or
 * flipped. Both draw methods blend the three tones that setShadowColor derives from one color.
 * They also change the RectF passed in and refill static arrays that every instance shares.
 */
package app.shadow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.core.graphics.ColorUtils;

public class ShadowPainter {
	
	public ShadowPainter() {
		this(0xFF000000);
	}
	
	public ShadowPainter(int color) {
		setShadowColor(color);
		/*set the color to fill shadow drawable shape*/
		fillPaint.setColor(Color.TRANSPARENT);
		cornerPaint = new Paint(Paint.DITHER_FLAG);
		cornerPaint.setStyle(Paint.Style.FILL);
		edgePaint = new Paint(cornerPaint);
	}

	/**
	 * draw top shadow
	 * @param matrix Matrix to transform the drawing rect with rotate or flip
	 * @param rect drawing rect
	 * @param shadowSize thickness of shadow
	 */
	public void drawEdge(Canvas c, Matrix matrix, RectF rect, int shadowSize) {
		// Growing the bottom and then shifting up raises only the top: top 10, bottom 10 and
		// shadowSize 4 become 6 to 10, fading from transparent to mainColor.
		rect.bottom += shadowSize;
		rect.offset(0, -shadowSize);
		linearColors[0] = startColor;
		linearColors[1] = midColor;
		linearColors[2] = mainColor;
		edgePaint.setShader(new LinearGradient(rect.left, rect.top, rect.left,
											   rect.bottom, linearColors, linearPositions, Shader.TileMode.CLAMP));

		c.save();
		c.concat(matrix);
		c.drawRect(rect, edgePaint);
		c.restore();
	}

	/**
	 * draw corner shadow
	 * @param matrix Matrix to transform the drawing rect with rotate or flip
	 * @param rect drawing rect
	 * @param shadowSize thickness of shadow
	 */
	public void drawCorner(Canvas c, Matrix matrix, RectF rect, int shadowSize, float startAngle, float sweepAngle) {
		// A negative sweep keeps the rect as given; otherwise the pie slice is traced and the rect
		// is grown by shadowSize.
		boolean drawInterior = sweepAngle < 0.0f;

		Path path = cornerPath;
		if (drawInterior) {
			radialColors[0] = 0;
			radialColors[1] = startColor;
			radialColors[2] = midColor;
			radialColors[3] = mainColor;
		} else {
			path.rewind();
			path.moveTo(rect.centerX(), rect.centerY());
			path.arcTo(rect, startAngle, sweepAngle);
			path.close();
			rect.inset(-shadowSize, -shadowSize);

			radialColors[0] = 0;
			radialColors[1] = mainColor;
			radialColors[2] = midColor;
			radialColors[3] = startColor;
		}

		float radius = rect.width() / 2.0f;
		float cornerX = rect.centerX();
		float cornerY = rect.centerY();
		// Returns before any canvas save when there is no positive radius, which RadialGradient
		// rejects.
		if (radius <= 0.0f) {
			return;
		}
		// With a 20-wide rect grown by 4, the radius is 14, startRatio is 1 - 4/14, about 0.71,
		// and the mid stop is about 0.86.
		float startRatio = 1 - shadowSize/radius;
		radialPositions[1] = startRatio;
		radialPositions[2] = startRatio + (1 - startRatio)/2.0f;
		RadialGradient cornerShader =
			new RadialGradient(cornerX, cornerY, radius, radialColors, radialPositions, Shader.TileMode.CLAMP);
		cornerPaint.setShader(cornerShader);
		c.save();
		c.concat(matrix);
		// Stretches the circular gradient so a non-square rect gets an elliptical corner.
		c.scale(1.0f, rect.height() / rect.width());

		if (!drawInterior) {
			c.clipPath(path, Region.Op.DIFFERENCE);
			c.drawPath(path, fillPaint);
		}
		c.drawArc(rect, startAngle, sweepAngle, true, cornerPaint);
		c.restore();

	}

	public void setShadowColor(int color) {
		// Alphas of 68, 20 and 0 on the same RGB give the darkest, middle and transparent tones.
		mainColor = ColorUtils.setAlphaComponent(color, 68);
		midColor = ColorUtils.setAlphaComponent(color, 20);
		startColor = ColorUtils.setAlphaComponent(color, 0);
		shadowPaint.setColor(mainColor);
	}

	/**
	 * @return the shadowPaint
	 */
	public Paint getShadowPaint() {
		return shadowPaint;
	}

	private final Paint shadowPaint = new Paint();
	private final Paint fillPaint = new Paint();
	private final Paint cornerPaint;
	private final Paint edgePaint;
	private final Path cornerPath = new Path();
	private int mainColor;
	private int midColor;
	private int startColor;
	private static final float[] radialPositions = new float[]{0f, 0f, 0.5f, 1f};
	private static final float[] linearPositions = new float[]{0f, 0.5f, 1f};
	private static final int[] radialColors = new int[4];
	private static final int[] linearColors = new int[3];
}
