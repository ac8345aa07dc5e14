/*
 * Draws a speed dial entirely in onDraw from fields that the setters change, and each setter asks
 * for a redraw. Values map to angles linearly through angleOf, so bands, ticks, labels and the
 * needle share one scale from 0 to maxSpeed. Labels appear only once a LabelConverter is set. One
 * Paint is reused for every element, so each step sets the style, width and colour it needs.
 */
package com.fendeno.joyride;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Round dial from 0 to the maximum speed: coloured bands, major and minor ticks with labels, a
 * title with its units and a needle at the present value.
 */
public class SpeedometerGauge extends View {
	/**
	 * Gives the text shown beside a major tick.
	 */
	public interface LabelConverter {
		String getLabelFor(double progress, double maxProgress);
	}

	// The dial sweeps 240 degrees, starting bottom left (150 degrees on the canvas).
	private static final float START_ANGLE = 150f;
	private static final float SWEEP_ANGLE = 240f;

	private double maxSpeed = 100;
	private double majorTickStep = 20;
	private int minorTicks = 1;
	private double speed = 0;
	private String title = "";
	private String units = "";
	private LabelConverter labelConverter;
	/**
	 * Each entry holds begin, end and colour. The int colour is stored as a double and cast back
	 * when drawn, which loses nothing.
	 */
	private final List<double[]> coloredRanges = new ArrayList<double[]>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SpeedometerGauge(Context context) {
		super(context);
	}

	public SpeedometerGauge(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLabelConverter(LabelConverter labelConverter) {
		this.labelConverter = labelConverter;
		invalidate();
	}

	public void setMaxSpeed(double maxSpeed) {
		this.maxSpeed = maxSpeed;
		invalidate();
	}

	public void setMajorTickStep(double majorTickStep) {
		this.majorTickStep = majorTickStep;
		invalidate();
	}

	public void setMinorTicks(int minorTicks) {
		this.minorTicks = minorTicks;
		invalidate();
	}

	public void setTitle(String title, String units) {
		this.title = title;
		this.units = units;
		invalidate();
	}

	public void addColoredRange(double begin, double end, int color) {
		coloredRanges.add(new double[] { begin, end, color });
		invalidate();
	}

	/**
	 * Moves the needle; values beyond the dial are held at its ends.
	 */
	public void setSpeed(double speed) {
		// Clamped against the maximum in force at this call: with a maximum of 100, 130 becomes
		// 100 and -5 becomes 0.
		this.speed = Math.max(0, Math.min(maxSpeed, speed));
		invalidate();
	}

	private float angleOf(double value) {
		// With a maximum of 100, 0 maps to 150 degrees and 50 to 270, straight up because the
		// canvas y axis points down. 100 maps to 390, the same as 30.
		return START_ANGLE + (float) (SWEEP_ANGLE * value / maxSpeed);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float size = Math.min(getWidth(), getHeight());
		// Nothing can be drawn before the view has been given a size.
		if (size <= 0)
			return;
		float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = size / 2f * 0.9f;
		float band = radius * 0.1f;
		// Inset by half a band so that the band-wide arc stroke lies between radius - band and
		// radius.
		RectF oval = new RectF(cx - radius + band / 2, cy - radius + band / 2, cx + radius - band / 2,
				cy + radius - band / 2);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.DKGRAY);
		canvas.drawCircle(cx, cy, radius, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(band);
		for (double[] range : coloredRanges) {
			paint.setColor((int) range[2]);
			canvas.drawArc(oval, angleOf(range[0]), angleOf(range[1]) - angleOf(range[0]), false, paint);
		}

		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		// With a major step of 20 and one minor tick, minorStep is 10, and a maximum of 100 gives
		// ticks = 10. i then runs from 0 to 10, and every even i (values 0, 20 ... 100) is a major
		// tick.
		double minorStep = majorTickStep / (minorTicks + 1);
		int ticks = (int) Math.round(maxSpeed / minorStep);
		for (int i = 0; i <= ticks; i++) {
			double value = i * minorStep;
			boolean major = i % (minorTicks + 1) == 0;
			double rad = Math.toRadians(angleOf(value));
			float inner = radius - band * (major ? 2.5f : 1.8f);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(major ? 3f : 1.5f);
			canvas.drawLine(cx + (float) Math.cos(rad) * inner, cy + (float) Math.sin(rad) * inner,
					cx + (float) Math.cos(rad) * (radius - band), cy + (float) Math.sin(rad) * (radius - band), paint);
			if (major && labelConverter != null) {
				paint.setStyle(Paint.Style.FILL);
				paint.setTextSize(band * 1.4f);
				// Labels sit 1.2 bands inside the tick's inner end. The extra half band on y
				// roughly centres the text, since drawText puts its baseline at y.
				float text = inner - band * 1.2f;
				canvas.drawText(labelConverter.getLabelFor(value, maxSpeed), cx + (float) Math.cos(rad) * text,
						cy + (float) Math.sin(rad) * text + band / 2, paint);
			}
		}

		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(band * 1.6f);
		canvas.drawText(title, cx, cy + radius * 0.45f, paint);
		paint.setTextSize(band * 1.2f);
		canvas.drawText(units, cx, cy + radius * 0.65f, paint);

		double needle = Math.toRadians(angleOf(speed));
		paint.setColor(Color.RED);
		paint.setStrokeWidth(band * 0.4f);
		// The needle stops two bands short of the rim, inside the tick marks.
		canvas.drawLine(cx, cy, cx + (float) Math.cos(needle) * (radius - band * 2), cy
				+ (float) Math.sin(needle) * (radius - band * 2), paint);
		canvas.drawCircle(cx, cy, band * 0.6f, paint);
	}
}
