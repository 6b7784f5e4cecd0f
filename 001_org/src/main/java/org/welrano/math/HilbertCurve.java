package org.welrano.math;

/**
 * Converts between a Hilbert curve index s and coordinates x, y on a 2^n by 2^n grid; results are
 * left in the public fields.
 */
public class HilbertCurve {

    private final int n;
    
    public int x;
    public int y;
    public int s;

    
    public HilbertCurve(int n) {
        this.n = n;
    }

    // state machine with its output and transition tables packed into int constants
    public void xyFromS1() {
        int state = 0;
        x = 0;
        y = 0;
        // Consumes s two bits at a time from the most significant pair; each pair and the current
        // state select one x bit, one y bit and the next state.
        for(int i=2*n-2; i>=0; i-=2) {
            int row = 4*state | ((s >>> i) & 3);
            x = (x<<1) | ((0x936C >>> row) & 1);
            y = (y<<1) | ((0x39C6 >>> row) & 1);
            state = (0x3E6B94C1 >>> (2*row)) & 3;
        }
    }
    
    /**
     * Same mapping as xyFromS1, built from the least significant pair upward in the top bits of x
     * and y, then shifted down by 32-n.
     */
    public void xyFromS2() {
        for(int i=0; i<2*n; i+=2) {
            int sa = (s >>> (i+1)) & 1;
            int sb = (s >>> i) & 1;
            if((sa ^ sb) == 0) {
                int temp = x;
                // -sa is all ones when sa is 1, so the swap also complements both coordinates.
                x = y ^ -sa;
                y = temp ^ -sa;
            }
            x = (x>>>1) | (sa<<31);
            y = (y>>>1) | ((sa ^ sb) << 31);
        }
        x >>>= 32-n;
        y >>>= 32-n;
    }
    
    /**
     * Branch-free variant; bits of x land above bit 16, so n must be at most 16.
     */
    public void xyFromS3() {
        final int MASK_EVEN1 = 0x55555555;

        // Padding the unused high pairs with 01 keeps the prefix scan below from being disturbed
        // by them. Here and in the mask below the shift is done in long, since an int shift by 32
        // (n = 16) would shift by nothing.
        int s = this.s | (int) ((long) MASK_EVEN1 << (2*n));
        int sr = (s >>> 1) & MASK_EVEN1;
        int cs = (s & MASK_EVEN1) + sr ^ MASK_EVEN1;
        cs ^= cs >>> 2;
        cs ^= cs >>> 4;
        cs ^= cs >>> 8;
        cs ^= cs >>> 16;
        int swap = cs & MASK_EVEN1;
        int comp = (cs >>> 1) & MASK_EVEN1;
        int t = (s & swap) ^ comp;
        s = s ^ sr ^ t ^ (t << 1);
        // Keeps only the 2n bits belonging to the index.
        s &= (int) ((1L << (2*n)) - 1);

        // unshuffle the interleaved bits into x (high half) and y (low half)
        t = (s ^ (s >>> 1)) & 0x22222222;
        s = s ^ t ^ (t << 1);
        t = (s ^ (s >>> 2)) & 0xc0c0c0c;
        s = s ^ t ^ (t << 2);
        t = (s ^ (s >>> 4)) & 0xf000f0;
        s = s ^ t ^ (t<<4);
        t = (s ^ (s >>> 8)) & 0xff00;
        s = s ^ t ^ (t<<8);
        x = s >>> 16;
        y = s & 0xffff;
    }
    
    /**
     * Inverse of the xyFrom methods: builds s two bits per level from the top bit of x and y.
     */
    public void sFromXy() {
        int x = this.x;
        int y = this.y;
        int s = 0;
        for(int i=n-1; i>=0; --i) {
            int xi = (x >>> i) & 1;
            int yi = (y >>> i) & 1;
            if(yi == 0) {
                int temp = x;
                x = y ^ -xi;
                y = temp ^ -xi;
            }
            s = 4*s + 2*xi + (xi ^ yi);
        }
        this.s = s;
    }
    
    /**
     * Moves to the next point along the curve and increments s; dx, dy start as a jump back to x =
     * 0 for the case where no level asks for a change.
     */
    public void inc() {
        int state = 0;
        int dx = -((1 << n)-1);
        int dy = 0;
        for(int i=n-1; i>=0; --i) {
            int row = 4*state | (2*((x >>> i) & 1)) | ((y >>> i) & 1);
            // The step direction is taken from the lowest level that requests a change, since
            // later iterations overwrite earlier ones.
            boolean doChange = ((0xBDDB >>> row) & 1) != 0;
            if(doChange) {
                dx = ((0x16451659 >>> (2*row)) & 3) - 1;
                dy = ((0x51166516 >>> (2*row)) & 3) - 1;
            }
            state = ((0x8FE65831 >> (2*row)) & 3);
        }
        x += dx;
        y += dy;
        s++;
    }
}
