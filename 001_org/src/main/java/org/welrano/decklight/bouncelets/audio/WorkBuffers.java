package org.welrano.decklight.bouncelets.audio;

import java.util.Map;

import org.welrano.common.math.Cmplx;
import org.welrano.utils.CacheMap;
import org.welrano.utils.Log;

/**
 * Factory for work buffers
 * 
 * 
 */
public class WorkBuffers {
    /**
     * One buffer is shared per size, so two users requesting the same size receive the same array
     * and must not use it at the same time.
     */
    private static Map<Integer, float[]> floatBuffers = new CacheMap<Integer, float[]>();
    private static Map<Integer, Cmplx[]> cmplxBuffers = new CacheMap<Integer, Cmplx[]>();

    /**
     * Get a float[] buffer of a given size. We do this as we want to reuse buffers
     * and avoid GC churn.
     */
    public static float[] getFloatBuffer(int size) {
        // The lock covers only lookup and creation; it does not protect the returned array while
        // it is being used.
        synchronized(floatBuffers) {
            float[] result = floatBuffers.get(size);
            if(result == null) {
                Log.debug("Creating float[{0}] buffer", size);
                result = new float[size];
                floatBuffers.put(size, result);
            }
            return result;
        }
    }

    public static Cmplx[] getCmplxBuffer(int size) {
        synchronized(cmplxBuffers) {
            Cmplx[] result = cmplxBuffers.get(size);
            if(result == null) {
                Log.debug("Creating Cmplx[{0}] buffer", size);
                result = Cmplx.newArray(size);
                cmplxBuffers.put(size, result);
            }
            return result;
        }
    }
}
