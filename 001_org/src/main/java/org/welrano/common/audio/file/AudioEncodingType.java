/*
 * Converts between packed PCM byte buffers and float samples in the range -1.0 to 1.0, for signed
 * and unsigned 8-bit and signed 16-, 24- and 32-bit samples in little- and big-endian order. Each
 * constant carries its sample width. Decode divides each assembled integer by 2 to the power of
 * (bits-1). Encode first scales and clamps the float buffer in place through mulAndCrop, then
 * writes the integer bytes. Callers must size the byte array as length times getBytesPerSample(),
 * and encode overwrites its float input.
 */
package org.welrano.common.audio.file;

/**
 * The different encodings for an audio stream.
 */
public enum AudioEncodingType {

    /**
     * All data formats are unpacked to samples of type float. This unpacking
     * converts the samples to the range of -1.0 to 1.0.
     */
    ENC_8BIT_S(1) {

        @Override
        public void decode(byte[] source, float[] target, int length) {
            int srcIndex = 0;
            for (int i = 0; i < length; i++) {
                // Dividing by 128 maps the bytes -128..127 to -1.0..0.9921875; for example, -64
                // gives -0.5.
                target[i] = source[srcIndex++] / 128f;
            }
        }

        @Override
        public void encode(float[] source, byte[] target, int length) {
            // Scaling and clamping happen in the caller's array. For example, 1.0 becomes 128 and
            // clamps to 127, and 0.3 becomes 38.4, which the cast truncates to 38.
            mulAndCrop(source, 128, -128, 127, length);
            int dstIndex = 0;
            for (int i = 0; i < length; i++) {
                target[dstIndex++] = (byte)(source[i]);
            }
        }
    },

    ENC_8BIT_U(1) {

        @Override
        public void decode(byte[] source, float[] target, int length) {
            int srcIndex = 0;
            for (int i = 0; i < length; i++) {
                // Adding 128 and casting back to byte flips the sign bit. Unsigned 0x00 (byte 0)
                // becomes -128 and gives -1.0, 0x80 (byte -128) becomes 0, and 0xFF (byte -1)
                // becomes 127.
                target[i] = (byte)(source[srcIndex++] + 128) / 128f;
            }
        }

        @Override
        public void encode(float[] source, byte[] target, int length) {
            mulAndCrop(source, 128, -128, 127, length);
            int dstIndex = 0;
            for (int i = 0; i < length; i++) {
                // the binary value really matters here, so do the offset after the cast
                target[dstIndex++] = (byte)(((byte)source[i]) + 128);
            }
        }
    },

    ENC_16BIT_LE(2) {

        @Override
        public void decode(byte[] source, float[] target, int length) {
            int srcIndex = 0;
            for (int i = 0; i < length; i++) {
                // Operands are evaluated left to right, so the first byte read is the low byte. It
                // is masked to 0..255 while the high byte keeps its sign. For example, 0x00,0x80
                // gives -32768, which is -1.0.
                target[i] = (source[srcIndex++]&0xff | (source[srcIndex++]<<8)) / 32768f;
            }
        }

        @Override
        public void encode(float[] source, byte[] target, int length) {
            mulAndCrop(source, 32768, -32768, 32767, length);
            int dstIndex = 0;
            for (int i = 0; i < length; i++) {
                // The int cast truncates toward zero, and the low 8 bits are stored first; 0.5
                // scales to 16384 (0x4000) and is written as 0x00, 0x40.
                target[dstIndex++] = (byte)(((int)(source[i])) & 0xff);
                target[dstIndex++] = (byte)(((int)(source[i])>>8) & 0xff);
            }
        }
    },

    ENC_16BIT_BE(2) {

        @Override
        public void decode(byte[] source, float[] target, int length) {
            int srcIndex = 0;
            for (int i = 0; i < length; i++) {
                target[i] = (source[srcIndex++]<<8 | (source[srcIndex++]&0xff)) / 32768f;
            }
        }

        @Override
        public void encode(float[] source, byte[] target, int length) {
            mulAndCrop(source, 32768, -32768, 32767, length);
            int dstIndex = 0;
            for (int i = 0; i < length; i++) {
                target[dstIndex++] = (byte)(((int)(source[i])>>8) & 0xff);
                target[dstIndex++] = (byte)(((int)(source[i])) & 0xff);
            }
        }
    },

    ENC_24BIT_LE(3) {

        @Override
        public void decode(byte[] source, float[] target, int length) {
            int srcIndex = 0;
            for (int i = 0; i < length; i++) {
                // Only the top byte is left unmasked, so its sign extends through bits 24..31 and
                // the three bytes form a signed 24-bit value.
                target[i] = (source[srcIndex++]&0xff | (source[srcIndex++]&0xff)<<8 | (source[srcIndex++]<<16)) / 8388608f;
            }
        }

        @Override
        public void encode(float[] source, byte[] target, int length) {
            mulAndCrop(source, 8388608, -8388608, 8388607, length);
            int dstIndex = 0;
            for (int i = 0; i < length; i++) {
                target[dstIndex++] = (byte)(((int)(source[i])) & 0xff);
                target[dstIndex++] = (byte)(((int)(source[i])>>8) & 0xff);
                target[dstIndex++] = (byte)(((int)(source[i])>>16) & 0xff);
            }
        }
    },

    ENC_24BIT_BE(3) {

        @Override
        public void decode(byte[] source, float[] target, int length) {
            int srcIndex = 0;
            for (int i = 0; i < length; i++) {
                target[i] = (source[srcIndex++]<<16 | (source[srcIndex++]&0xff)<<8 | (source[srcIndex++])&0xff) / 8388608f;
            }
        }

        @Override
        public void encode(float[] source, byte[] target, int length) {
            mulAndCrop(source, 8388608, -8388608, 8388607, length);
            int dstIndex = 0;
            for (int i = 0; i < length; i++) {
                target[dstIndex++] = (byte)(((int)(source[i])>>16) & 0xff);
                target[dstIndex++] = (byte)(((int)(source[i])>>8) & 0xff);
                target[dstIndex++] = (byte)(((int)(source[i])) & 0xff);
            }
        }
    },

    ENC_32BIT_LE(4) {

        @Override
        public void decode(byte[] source, float[] target, int length) {
            int srcIndex = 0;
            for (int i = 0; i < length; i++) {
                // The top byte needs no mask, because shifting it by 24 pushes any sign-extension
                // bits out of the int.
                target[i] = (source[srcIndex++]&0xff | (source[srcIndex++]&0xff)<<8 | (source[srcIndex++]&0xff)<<16 | (source[srcIndex++]<<24)) / 2147483648f;
            }
        }

        @Override
        public void encode(float[] source, byte[] target, int length) {
            // As a float, 2147483647f rounds up to 2^31, but the later int cast saturates at
            // Integer.MAX_VALUE, so 1.0 still writes 0x7FFFFFFF.
            mulAndCrop(source, 2147483648f, -2147483648f, 2147483647f, length);
            int dstIndex = 0;
            for (int i = 0; i < length; i++) {
                target[dstIndex++] = (byte)(((int)(source[i])) & 0xff);
                target[dstIndex++] = (byte)(((int)(source[i])>>8) & 0xff);
                target[dstIndex++] = (byte)(((int)(source[i])>>16) & 0xff);
                target[dstIndex++] = (byte)(((int)(source[i])>>24) & 0xff);
            }
        }
    },

    ENC_32BIT_BE(4) {

        @Override
        public void decode(byte[] source, float[] target, int length) {
            int srcIndex = 0;
            for (int i = 0; i < length; i++) {
                target[i] = (source[srcIndex++]<<24 | (source[srcIndex++]&0xff)<<16 | (source[srcIndex++]&0xff)<<8 | (source[srcIndex++])&0xff) / 2147483648f;
            }
        }

        @Override
        public void encode(float[] source, byte[] target, int length) {
            mulAndCrop(source, 2147483648f, -2147483648f, 2147483647f, length);
            int dstIndex = 0;
            for (int i = 0; i < length; i++) {
                target[dstIndex++] = (byte)(((int)(source[i])>>24) & 0xff);
                target[dstIndex++] = (byte)(((int)(source[i])>>16) & 0xff);
                target[dstIndex++] = (byte)(((int)(source[i])>>8) & 0xff);
                target[dstIndex++] = (byte)(((int)(source[i])) & 0xff);
            }
        }
    };

    /**
     * Number of bytes one sample takes in the packed buffer; decode reads, and encode writes,
     * length times this many bytes.
     */
    private final int bytesPerSample;

    AudioEncodingType(int bytesPerSample) {
        this.bytesPerSample = bytesPerSample;
    }

    public int getBytesPerSample() {
        return bytesPerSample;
    }

    /**
     * The length argument counts samples, not bytes.
     */
    public abstract void decode(byte[] source, float[] target, int length);

    public abstract void encode(float[] source, byte[] target, int length);

    /**
     * Multiplies each of the first length samples by mult and clamps the result to [min, max] in
     * place. For example, with mult 32768, -1.2 becomes -39321.6 and clamps to -32768.
     */
    private static void mulAndCrop(float[] source, float mult, float min, float max, int length) {
        for (int i = 0; i < length; i++) {
            float s = source[i] * mult;
            // A NaN sample fails both comparisons and stays NaN; the later int or byte cast turns
            // it into 0.
            source[i] = s < min ? min : (s > max) ? max : s;
        }
    }
}
