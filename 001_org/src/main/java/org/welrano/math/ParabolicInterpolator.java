/*
 * Finds the vertex of the parabola through three points. x and y are computed on first request and
 * cached, with NaN marking "not yet computed", so a result that is itself NaN is recomputed on
 * each call. getY depends on getX for the vertex position. The static methods work without an
 * instance.
 */
package org.welrano.math;

public class ParabolicInterpolator {
    
    private final double x1;
    private final double x2;
    private final double x3;

    private final double y1;
    private final double y2;
    private final double y3;
    
    private double x = Double.NaN;
    private double y = Double.NaN;
    
    
    public ParabolicInterpolator(
            double x1, double x2, double x3,
            double y1, double y2, double y3) {
        this.x1 = x1;
        this.x2 = x2;
        this.x3 = x3;
        this.y1 = y1;
        this.y2 = y2;
        this.y3 = y3;
    }
    
    
    public double getX() {
        if(Double.isNaN(x)) {
            x = interpolateX(
                    x1, x2, x3,
                    y1, y2, y3);
        }
        return x;
    }
    
    
    // x of the vertex of the parabola through the three points
    public static double interpolateX(
            double x1, double x2, double x3,
            double y1, double y2, double y3) {
        double x2mx1 = x2-x1;
        double x2mx3 = x2-x3;
        double y2my1 = y2-y1;
        double y2my3 = y2-y3;
        // The denominator is zero when the three points are collinear, giving an infinite or NaN
        // x.
        return x2 - 0.5 * (x2mx1*x2mx1*y2my3 - x2mx3*x2mx3*y2my1) / (x2mx1*y2my3 - x2mx3*y2my1);
    }
    
    
    /**
     * Takes samples at x = -1, 0 and 1 and returns the vertex offset from the middle one; e.g. 0,
     * 3, 4 gives 0.5*(-4)/(-2) = 1, the peak of y = -x^2 + 2x + 3.
     */
    public static double interpolateX(
            double y1, double y2, double y3) {
        return 0.5 * (y1 - y3) / (y1 - 2*y2 + y3);
    }

    
    // Lagrange form of the parabola evaluated at the vertex
    public double getY() {
        if(Double.isNaN(y)) {
            double x = getX();
            double xmx1 = x-x1;
            double xmx2 = x-x2;
            double xmx3 = x-x3;
            // Each term divides by differences of the x values, so two equal x values make y
            // infinite or NaN.
            y = y1 * (xmx2 * xmx3) / ((x1-x2) * (x1-x3))
              + y2 * (xmx3 * xmx1) / ((x2-x3) * (x2-x1))
              + y3 * (xmx1 * xmx2) / ((x3-x1) * (x3-x2));
        }
        return y;
    }
    
    
    /**
     * Example: (10,8), (15,10), (20,13) gives a vertex x of 2.5 from the formula above.
     */
    public static void main(String[] args) {
        double x1 = 10;
        double x2 = 15;
        double x3 = 20;

        double y1 = 8;
        double y2 = 10;
        double y3 = 13;

        ParabolicInterpolator interpolator = new ParabolicInterpolator(
                x1, x2, x3,
                y1, y2, y3
        );
        System.out.println("(" + interpolator.getX() + ", " + interpolator.getY() + ")");
    }
}
