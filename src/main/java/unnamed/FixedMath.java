/*
 * Integer fixed-point math with 16 fractional bits, where 65536 means 1.0. Multiply and divide go
 * through a 64-bit intermediate, square root uses a table plus bisection, cosine uses quadrant
 * reduction and a polynomial, and arc cosine uses small tables, a reflection identity and a
 * series. sin shifts into cos, and atan2 and elevation build on length, div and acos. The vector
 * helpers normalise and classify int arrays in place.
 */
package unnamed;

public abstract class FixedMath
{
    private static int[] tmp = new int[2];
    private static final int[] acosTableLow  = {205525,205375,205260,205163,205077};
    private static final int[] acosTableHigh = {362,512,627,724,809};
    private static final int[] sqrtTable = {0,256,362,443,512,572,627,677,724,768,810,849,887,923,958,991,1024,1056,1086,1116,1145,1173,1201,1227,1254,1280,1305,1330,1355,1378,1402,1425,1448,1471,1493,1515,1536,1557,1578,1599,1619,1639,1659,1679,1698,1717,1736,1755};
    private static final int sqrtTableLength = sqrtTable.length;
    private static final int sqrtLimit = sqrtTable[sqrtTableLength - 1];

    private FixedMath() {}

    public static final int sign(int v){return (v > 0 ? 1 : (v < 0 ? -1 : 0));}
    public static int      toFixed(float a){return (int) (a * 65536);}
    public static float    toFloat(int a){return a * 0.0000152587890625f;}
    /**
     * For example, mul(2<<16, 3<<16) is 131072*196608>>16 = 393216, which is 6<<16, and div(1<<16,
     * 2<<16) is (65536<<16)/131072 = 32768, or 0.5. div throws ArithmeticException when b is 0.
     */
    public static final int mul(int a, int b){return (int) (((long) a * b) >> 16);}
    public static final int div(int a, int b){return (int) (((( long) a) << 16) / b);}
    private static int      dot2(int[] a,int[] b){return (int)(((((long)a[0])*b[0])+(((long)a[1])*b[1]))>>16);}
    private static int      dot3(int[] a,int[] b){return (int)(((((long)a[0])*b[0])+(((long)a[1])*b[1])+(((long)a[2])*b[2]))>>16);}
    public static final int lengthSq(int dx,int dy){return (int)((((long)dx)*dx+((long)dy)*dy)>>16);}
    public static final int length(int dx,int dy){return sqrt((int)((((long)dx)*dx+((long)dy)*dy)>>16));}
    public static final int lengthSq3(int[] a){return dot3(a,a);}
    public static final int degToRad(int a){return mul(a,1144);    }
    public static final int toDegrees(int a){return mul(a,3754936);}
    /**
     * Brings an angle back toward zero by adding or subtracting whole multiples of 411775. For
     * example, 411775 becomes 411775 - 411775*((411775+205887)/411775) = 0.
     */
    public static final int wrapAngle(int radians){if (radians > 205887)radians -= 411775 * ((radians + 205887) / 411775);else if (radians < -205887)radians += 411775 * ((205887 - radians) / 411775);return radians;}
    public static final int normalizeDegrees(int degrees){if (degrees > 11796480)degrees -= 23592960 * ((degrees + 11796480) / 23592960);else if (degrees < -11796480)degrees += 23592960 * ((11796480 - degrees) / 23592960);return degrees;}
    public static int angleDelta(int fromRad,int toRad){return wrapAngle(toRad - fromRad);}
    public static final int cos(int rad)
    {
        if (rad < 0)
        {
            rad  = -rad;
        }
        // cos is even, so the sign was dropped above. phase keeps two integer bits: quadrant 0 to
        // 3 sits in the upper bits and the position inside that quadrant sits in s.
        int phase = mul(rad << 1,20861) & ((4 << 16) - 1);
        int quadrant = phase >> 16;
        int s = phase & 65535;
        int resultSign = 1;
        // Odd quadrants mirror s and flip the sign, and quadrant bit 1 flips the sign again, so
        // the polynomial below only ever sees one quadrant's range.
        if ((quadrant & 1) != 0)
        {
            resultSign = -1;
            s = (1 << 16) - s;
        }
        if ((quadrant & (1 << 1)) != 0)
        resultSign = -resultSign;
        s = mul(s, 205887) >> 1;
        int s2 = mul(s, s);
        // series terms evaluated at four times the result scale
        int t4 = mul(mul(s2, (s2 << 1)), 5461);
        int t6 = mul(mul(s2, t4), 2185);
        return ((((1 << 18) - (s2 << 1)) + t4) - t6 + mul(mul(s2, t6), 1170)) * resultSign >> 2;
    }

    private static int acos(int slope)
    {
        if (slope <= -(1 << 16))
        return 205887;
        if (slope + 65535 < acosTableLow.length)
        return acosTableLow[slope + 65535];
        if (slope >= (1 << 16))
        return 0;
        if ((65535 - slope) < acosTableHigh.length)
        return acosTableHigh[65535 - slope];
        long sq = slope * (long)slope;
        // Near ±1 the angle is taken from sqrt(1 - x²), rounded by the half unit added before the
        // shift, and then reflected about the pi/2 constant 102944.
        if (slope >  46661)
        return 102944 - acos(sqrt((int) ((((1L << 32) - sq)+(1<<15)) >> 16)));
        if (slope < -46661)
        return 102944 + acos(sqrt((int) ((((1L << 32) - sq)+(1<<15)) >> 16)));
        // pi/2 - x - x^3/6 - 3x^5/40 - 5x^7/112
        int x2 = (int) ((sq + (1<<15)) >> 16), x3 = mul(slope, x2), x5 = mul(x3, x2);
        return ((-slope) - mul(10923, x3)) - mul(4915, x5) - mul(2926, mul(x5, x2)) + 102944;
    }

    public static final int sin(int r){return cos(r - 102944);}
    private static int atan2Fixed(int y, int x)
    {
        if (y == 0)
        return x<0 ? 205887 : 0;
        if (x == 0)
        return y<0 ? -102944 : 102944;
        // The ratio |x|/m is the cosine of the angle to the x axis, so acos gives the
        // upper-half-plane angle. The branches below then move it into the quadrant of (x, y).
        int m = length(y, x);
        int ax = x < 0 ? -x : x;
        int ay = m > 0 ? div(ax,m) : ax;
        ay = acos(ay);
        if (y < 0 && x < 0)
            ay -= 205887;
        else
        if (y < 0 && x > 0)
            ay =-ay;
        else
        if (y > 0 && x < 0)
            ay =205887 - ay;
        return ay;
    }

    public static final int sqrt(int x)
    {
        if (x < 0)return 0;
        if (x < sqrtTableLength)return sqrtTable[x];
        int adj = x;
        // Inputs below the table length were answered from sqrtTable already. Larger inputs work
        // on a scaled copy: small ones are multiplied by 4 and large ones divided by 4. Since the
        // root of 4 is 2, the result is halved or doubled at the end to match.
        if (adj < sqrtLimit)
        adj <<= 2;
        else
        if (adj > (1 << 22))
        adj >>= 2;
        int result;
        if (adj > 65200 && adj < 65800)
        result = (adj + (1 << 16)) >> 1;
        else
        {
            int hi = (adj >> 3) + (1 << 17), lo = sqrtLimit;
            if (hi > 8388608)
            hi = 8388608;
            result = (hi + lo) >> 1;
            // Thirteen bisection halvings narrow lo and hi around the value whose fixed-point
            // square, mul(result, result), equals adj.
            for (int iter = 0; iter < 13; iter++)
            {
                int t = mul(result, result);
                if (t > adj)
                hi = result;
                else
                lo = result;
                
                result = (hi + lo) >> 1;
            }
        }
        
        if (x < sqrtLimit)
        result >>= 1;
        else
        if (x > (1 << 22))
        result <<= 1;
        return result;
    }


    public static final void normalize(int[] v)
    {
        int len = sqrt(dot2(v,v));
        int inv = 0;
        if (len > 0)inv = div(1 << 16, len);
        v[0] = mul(v[0], inv);
        v[1] = mul(v[1], inv);
        // Results that land on an axis are snapped to exactly ±1.0. A zero vector leaves inv at 0,
        // so it becomes (0, 1.0), and normalize3 likewise turns it into (0, 0, 1.0).
        if (v[0] == 0 && Math.abs(v[1]) != 1 << 16)
        v[1] = v[1] < 0 ? -(1 << 16) : (1 << 16);
        else
        if (v[1] == 0 && Math.abs(v[0]) !=(1 << 16))
        v[0] = v[0] < 0 ? -(1 << 16) : (1 << 16);
    }

    public static final void normalize3(int[] v)
    {
        int len = sqrt (dot3(v, v));
        int inv = 0;
        if (len > 0)
        inv = div(1 << 16,len);
        v[0]=mul(v[0],inv);
        v[1]=mul(v[1],inv);
        v[2]=mul(v[2],inv);
        if (v[0] == 0 && v[1] == 0 && Math.abs(v[2]) != 1 << 16)
        v[2]   =v[2] < 0 ? -(1 << 16) : (1 << 16);
        else
        if (v[0] == 0 && v[2] == 0 && Math.abs(v[1]) != 1 << 16)
        v[1]   =v[1] < 0 ? -(1 << 16) : (1 << 16);
        else
        if (v[1] == 0 && v[2] == 0 && Math.abs(v[0]) != 1 << 16)
        v[0]   =v[0] < 0 ? -(1 << 16) : (1 << 16);
    }

    public static final int smoothstep(int edge0, int edge1, int v)
    {
        if (v < edge0)
        return 0;
        if (v >= edge1) 
        return 1 << 16;
        int t, t2;
        // t2 is the position between the edges as a fraction and t is its square, so the result is
        // 3t² - 2t³. Halfway, t2 = 32768 and t = 16384 give -16384 + 49152 = 32768.
        t = mul(t2=div(v - edge0, edge1 - edge0),t2);
        return (-2 * mul(t, t2)) + t * 3;
    }

    public static final int atan2(int a, int b)
    {
        return atan2Fixed(a, b);
    }

    public static final int lerp(int a, int b, int t){return a + mul(b - a,t);}
    public static final int elevation(int a, int b, int c)
    {
        return atan2Fixed(b, sqrt(mul(a,a) + mul(c,c)));
    }

    public static void rotate (int x, int y, int[] dst, int rad)
    {
        dst[0] = mul(cos (rad), x) - mul(sin (rad), y);
        dst[1] = mul(sin (rad), x) + mul(cos (rad), y);
    }

    public static void perpendicular(int[] v, int[] out)
    {
        out[0] =-v[1];
        out[1] = v[0];
    }

    /**
     * Tests points against the line through o with normal d, using each point's components 0 and
     * 2. It returns 0 as soon as both sides occur, and 1 if some point is on the positive side and
     * none on the negative. Otherwise it returns -1, which includes an empty array or all points
     * on the line.
     */
    public static byte classifySide(int[][] a,int[] d,int[] o)
    {
        int p = 0;
        int n = 0;
        for (int i = 0;i < a.length;i++)
        {
            tmp[0] = a[i][0] - o[0];
            tmp[1] = a[i][2] - o[1];
            int s = dot2(d,tmp);
            if (s > 0)
            p++;
            else
            if (s < 0)
            n++;
            if (p > 0 && n > 0)
            return 0;
        }
        return (byte)(p > 0 ? 1 : -1);
    }
}
