/*
 * Fits a parabola through three points and reports its vertex; x and y are each computed on first
 * request and cached, NaN meaning not yet computed, so a NaN result is recomputed on every call.
 */
package org.welrano.common.math;

public class ParabolicInterpolator {

	private final double x1;
	private final double x2;
	private final double x3;
	private final double y1;
	private final double y2;
	private final double y3;
	
	private double x = Double.NaN;
	private double y = Double.NaN;
	
	public ParabolicInterpolator(double x1, double x2, double x3,
			double y1, double y2, double y3) {
		super();
		this.x1 = x1;
		this.x2 = x2;
		this.x3 = x3;
		this.y1 = y1;
		this.y2 = y2;
		this.y3 = y3;
	}
	
	public double getX() {
		if (Double.isNaN(x)) {
			x = interpolateX(x1, x2, x3, y1, y2, y3);
		}
		return x;
	}

	/**
	 * Example from main: (10, 8), (15, 10), (20, 13) give 15 - 0.5*(-125)/(-5) = 2.5.
	 */
	public static double interpolateX(double x1, double x2, double x3, double y1, double y2, double y3) {
		double x2mx1 = x2 - x1;
		double x2mx3 = x2 - x3;
		double y2my1 = y2 - y1;
		double y2my3 = y2 - y3;
		return x2 - 0.5*(x2mx1*x2mx1*y2my3 - x2mx3*x2mx3*y2my1)/(x2mx1*y2my3 - x2mx3*y2my1);
	}
	
	/**
	 * Vertex x of the parabola through (-1, y1), (0, y2) and (1, y3).
	 */
	public static double interpolateX(double y1, double y2, double y3) {
		// Returns the offset from the middle point; 8, 10, 13 give -2.5, which times the spacing 5
		// matches -12.5 from the general form.
		return 0.5*(y1 - y3)/(y1 - 2.0*y2 + y3);
	}
	
	public double getY() {
		if (Double.isNaN(y)) {
			// Fills the cached x first, then evaluates the Lagrange form there; main's points give
			// 35 - 52.5 + 24.375 = 6.875.
			getX();
			double xmx1 = x - x1;
			double xmx2 = x - x2;
			double xmx3 = x - x3;
			y = y1 * xmx2 * xmx3 / ( (x1-x2) * (x1-x3) )
				  + y2 * xmx3 * xmx1 / ( (x2-x3) * (x2-x1) )
				  + y3 * xmx1 * xmx2 / ( (x3-x1) * (x3-x2) );
		}
		return y;
	}

	
	/**
	 * Test ParabolicInterpolator
	 */
	public static void main(String[] args) {
		double x1 = 10;
		double x2 = 15;
		double x3 = 20;
		double y1 = 8;
		double y2 = 10;
		double y3 = 13;
		
		ParabolicInterpolator interpolator = new ParabolicInterpolator(x1, x2, x3, y1, y2, y3);
		System.out.println("(" + interpolator.getX() + ", " + interpolator.getY() + ")");
	}

}
