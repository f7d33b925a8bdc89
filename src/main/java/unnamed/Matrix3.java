/*
 * Keeps an affine transform as nine ints in row-major order, with the translation in m[2] and
 * m[5]. translate, scale, rotate and multiply all post-multiply, so each new step acts in the
 * space set up by the earlier ones. Every product is widened to long before the 16-bit right
 * shift, so the 32.32 intermediate cannot overflow an int. transformSamples then maps packed x,y
 * short pairs through the top two rows.
 */
package unnamed;

// 3x3 matrix in 16.16 fixed point.
public final class Matrix3 {
    /**
     * Each 65536 on the diagonal is 1.0 in 16.16.
     */
    private static final int[] IDENTITY = {65536, 0, 0, 0, 65536, 0, 0, 0, 65536};
    private int[] m = new int[9];

    public Matrix3() {
        this.setIdentity();
    }

    public final void setIdentity() {
        System.arraycopy(IDENTITY, 0, this.m, 0, 9);
    }

    public final void set(Matrix3 source) {
        System.arraycopy(source.m, 0, this.m, 0, 9);
    }

    /**
     * Post-multiplies by a translation: the current transform of (x, y) is added to the third
     * column. For example, translate(65536, 0) on the identity sets m[2] to 65536, one unit along
     * x.
     */
    public final void translate(int x, int y) {
        this.m[2] = (int)((long)this.m[0] * x + (long)this.m[1] * y >> 16) + this.m[2];
        this.m[5] = (int)((long)this.m[3] * x + (long)this.m[4] * y >> 16) + this.m[5];
        this.m[8] = (int)((long)this.m[6] * x + (long)this.m[7] * y >> 16) + this.m[8];
    }

    /**
     * Scales only the first two columns, so translation already applied is kept; sx = 32768 halves
     * the x axis.
     */
    public final void scale(int sx, int sy) {
        this.m[0] = (int)((long)this.m[0] * sx >> 16);
        this.m[1] = (int)((long)this.m[1] * sy >> 16);
        this.m[3] = (int)((long)this.m[3] * sx >> 16);
        this.m[4] = (int)((long)this.m[4] * sy >> 16);
        this.m[6] = (int)((long)this.m[6] * sx >> 16);
        this.m[7] = (int)((long)this.m[7] * sy >> 16);
    }

    /**
     * Post-multiplies by a rotation built from FixedMath cos and sin; angle 0 returns early and
     * skips the lookups.
     */
    public final void rotate(int angle) {
        if (angle == 0) {
            return;
        }

        int cos = FixedMath.cos(angle);
        int sin = FixedMath.sin(angle);
        // The old pair is kept in locals because both new entries of the row are computed from it.
        long m0 = this.m[0];
        long m1 = this.m[1];
        this.m[0] = (int)(m0 * cos + m1 * sin >> 16);
        this.m[1] = (int)(m0 * -sin + m1 * cos >> 16);
        long m3 = this.m[3];
        long m4 = this.m[4];
        this.m[3] = (int)(m3 * cos + m4 * sin >> 16);
        this.m[4] = (int)(m3 * -sin + m4 * cos >> 16);
        long m6 = this.m[6];
        long m7 = this.m[7];
        this.m[6] = (int)(m6 * cos + m7 * sin >> 16);
        this.m[7] = (int)(m6 * -sin + m7 * cos >> 16);
    }

    /**
     * Computes this = this * other into locals first, because every result reads entries of the
     * row it replaces.
     */
    public final void multiply(Matrix3 other) {
        int r0 = (int)((long)this.m[0] * other.m[0] + (long)this.m[1] * other.m[3] + (long)this.m[2] * other.m[6] >> 16);
        int r1 = (int)((long)this.m[0] * other.m[1] + (long)this.m[1] * other.m[4] + (long)this.m[2] * other.m[7] >> 16);
        int r2 = (int)((long)this.m[0] * other.m[2] + (long)this.m[1] * other.m[5] + (long)this.m[2] * other.m[8] >> 16);
        int r3 = (int)((long)this.m[3] * other.m[0] + (long)this.m[4] * other.m[3] + (long)this.m[5] * other.m[6] >> 16);
        int r4 = (int)((long)this.m[3] * other.m[1] + (long)this.m[4] * other.m[4] + (long)this.m[5] * other.m[7] >> 16);
        int r5 = (int)((long)this.m[3] * other.m[2] + (long)this.m[4] * other.m[5] + (long)this.m[5] * other.m[8] >> 16);
        int r6 = (int)((long)this.m[6] * other.m[0] + (long)this.m[7] * other.m[3] + (long)this.m[8] * other.m[6] >> 16);
        int r7 = (int)((long)this.m[6] * other.m[1] + (long)this.m[7] * other.m[4] + (long)this.m[8] * other.m[7] >> 16);
        int r8 = (int)((long)this.m[6] * other.m[2] + (long)this.m[7] * other.m[5] + (long)this.m[8] * other.m[8] >> 16);
        this.m[0] = r0;
        this.m[1] = r1;
        this.m[2] = r2;
        this.m[3] = r3;
        this.m[4] = r4;
        this.m[5] = r5;
        this.m[6] = r6;
        this.m[7] = r7;
        this.m[8] = r8;
    }

    public final void transformSamples(short[] coords, int count) {
        int m0 = this.m[0];
        int m1 = this.m[1];
        int m2 = this.m[2];
        int m3 = this.m[3];
        int m4 = this.m[4];
        int m5 = this.m[5];

        int i = 0;
        // coords must hold 2*count shorts as interleaved x,y pairs. Each coordinate is raised to
        // 16.16, mapped by the top two rows (the bottom row is not used), then shifted back by 16
        // and cast to short, which wraps results outside the short range. With m[2] = 10<<16 and
        // otherwise identity, point (3, 4) becomes (13, 4).
        for (int j = 0; j < count; j++) {
            int v1 = coords[i] << 16;
            int v2 = coords[i + 1] << 16;
            coords[i] = (short)(((int)((long)m0 * v1 + (long)m1 * v2 >> 16) + m2) >> 16);
            coords[i + 1] = (short)(((int)((long)m3 * v1 + (long)m4 * v2 >> 16) + m5) >> 16);
            i += 2;
        }
    }
}
