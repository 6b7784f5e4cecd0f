/*
 * Computes the median of float values. Up to seven values go through fixed comparison chains with
 * no allocation; larger arrays are copied into a reused buffer and sorted. For even counts the
 * result is the mean of the two middle values. median7 down to median4 each move the minimum into
 * the first and the maximum into the last parameter, then recurse on the rest, since removing one
 * lowest and one highest value leaves the median unchanged.
 */
package org.welrano.math;

import java.util.Arrays;

public class Median {
    
    /**
     * Buffer for inputs of more than seven values; it only grows, and one instance reuses it
     * across calls.
     */
    private float[] temp;
    
    public float median2(float a, float b) {
        return (a+b) / 2.0f;
    }
    
    /**
     * At most three comparisons pick the middle value, e.g. (3,1,2): a > b, a > c, b > c fails, so
     * c = 2 is returned.
     */
    public float median3(float a, float b, float c) {
        if(a > b) {
            if(a > c) {
                if(b > c) {
                    // a > b > c
                    return b;
                } else {
                    // a > c > b
                    return c;
                }
            } else {
                // c > a > b
                return a;
            }
        } else {
            if(b > c) {
                if(a > c) {
                    // b > a > c
                    return a;
                } else {
                    // b > c > a
                    return c;
                }
            } else {
                // c > b > a
                return b;
            }
        }
    }


    /**
     * Example (4,1,3,2): a and d swap to 2 and 4; b <= c and c <= d, but b < a swaps them, giving
     * a=1, b=2, c=3, d=4 and the result median2(2,3) = 2.5.
     */
    public float median4(float a, float b, float c, float d) {
        if(a > d) {
            float t=a;
            a=d;
            d=t;
        }
        // The larger of b and c is tested against d and the smaller against a, so d ends as the
        // maximum and a as the minimum of all four.
        if(b > c) {
            if(b > d) {
                float t=b;
                b=d;
                d=t;
            }
            if(c < a) {
                float t=a;
                a=c;
                c=t;
            }
        } else {
            if(c > d) {
                float t=c;
                c=d;
                d=t;
            }
            if(b < a) {
                float t=a;
                a=b;
                b=t;
            }
        }

        return median2(b, c);
    }


    /**
     * Same first step as median4 with e as the top slot; d is then set against both ends, leaving
     * b, c and d as the middle three.
     */
    public float median5(float a, float b, float c, float d, float e) {
        if(a > e) {
            float t=a;
            a=e;
            e=t;
        }
        if(b > c) {
            if(b > e) {
                float t=b;
                b=e;
                e=t;
            }
            if(c < a) {
                float t=a;
                a=c;
                c=t;
            }
        } else {
            if(c > e) {
                float t=c;
                c=e;
                e=t;
            }
            if(b < a) {
                float t=a;
                a=b;
                b=t;
            }
        }

        // Only if d is not above e can it be below a, since d > e >= a rules that out.
        if(d > e) {
            float t=d;
            d=e;
            e=t;
        } else if(d < a) {
            float t=a;
            a=d;
            d=t;
        }

        return median3(b, c, d);
    }


    /**
     * Two rounds of the median4 step, on (b,c) then (d,e), push the extremes into a and f; the
     * mean of the middle two of the remaining four is the median of six.
     */
    public float median6(float a, float b, float c, float d, float e, float f) {
        if(a > f) {
            float t=a;
            a=f;
            f=t;
        }
        if(b > c) {
            if(b > f) {
                float t=b;
                b=f;
                f=t;
            }
            if(c < a) {
                float t=a;
                a=c;
                c=t;
            }
        } else {
            if(c > f) {
                float t=c;
                c=f;
                f=t;
            }
            if(b < a) {
                float t=a;
                a=b;
                b=t;
            }
        }

        if(d > e) {
            if(d > f) {
                float t=d;
                d=f;
                f=t;
            }
            if(e < a) {
                float t=a;
                a=e;
                e=t;
            }
        } else {
            if(e > f) {
                float t=e;
                e=f;
                f=t;
            }
            if(d < a) {
                float t=a;
                a=d;
                d=t;
            }
        }

        return median4(b, c, d, e);
    }

    
    /**
     * Rounds on (b,c), (d,e) and then f alone leave the minimum in a and the maximum in g, so the
     * median of the other five is the answer.
     */
    public float median7(float a, float b, float c, float d, float e, float f, float g) {
        if(a > g) {
            float t=a;
            a=g;
            g=t;
        }
        if(b > c) {
            if(b > g) {
                float t=b;
                b=g;
                g=t;
            }
            if(c < a) {
                float t=a;
                a=c;
                c=t;
            }
        } else {
            if(c > g) {
                float t=c;
                c=g;
                g=t;
            }
            if(b < a) {
                float t=a;
                a=b;
                b=t;
            }
        }

        if(d > e) {
            if(d > g) {
                float t=d;
                d=g;
                g=t;
            }
            if(e < a) {
                float t=a;
                a=e;
                e=t;
            }
        } else {
            if(e > g) {
                float t=e;
                e=g;
                g=t;
            }
            if(d < a) {
                float t=a;
                a=d;
                d=t;
            }
        }

        // The else is enough: f < a implies f <= g, because a <= g already holds.
        if(f < a) {
            float t=a;
            a=f;
            f=t;
        } else if(f > g) {
            float t=f;
            f=g;
            g=t;
        }

        return median5(b, c, d, e, f);
    }
    

    public float median(float[] values) {
        if(values.length <= 7) {
            switch(values.length) {
                case 0: {
                    // An empty array has no median and yields NaN.
                    return Float.NaN; 
                }
                case 1: {
                    return values[0];
                }
                case 2: {
                    return median2(values[0], values[1]);
                }
                case 3: {
                    return median3(values[0], values[1], values[2]);
                }
                case 4: {
                    return median4(values[0], values[1], values[2], values[3]);
                }
                case 5: {
                    return median5(values[0], values[1], values[2], values[3], values[4]);
                }
                case 6: {
                    return median6(values[0], values[1], values[2], values[3], values[4], values[5]);
                }
                case 7: {
                    return median7(values[0], values[1], values[2], values[3], values[4], values[5],
                            values[6]);
                }
                default:
                    // Cannot be reached, since every length from 0 to 7 has a case.
                    throw new InternalError();
            }
        } else {
            if(temp == null || temp.length < values.length) {
                temp = new float[values.length];
            }
            // Sorting a copy leaves the caller's array in its own order.
            System.arraycopy(values, 0, temp, 0, values.length);
            Arrays.sort(temp, 0, values.length);
            // Length 8 averages temp[3] and temp[4]; length 9 returns temp[4].
            if(values.length % 2 == 0) {
                return (temp[values.length/2-1]+temp[values.length/2])/2.0f;
            } else {
                return temp[values.length/2];
            }
        }
    }
}
