package unnamed;

public final class MathUtil {

    /**
     * Direction from (x1, y1) to (x2, y2) in degrees, counter-clockwise with 0
     * pointing to +x and 90 pointing up the screen (towards smaller y).
     */
    public static int angleBetween(long x1, long y1, long x2, long y2) {
        long dx = x2 - x1;
        long dy = y1 - y2;
        long ax = Math.abs(dx);
        long ay = Math.abs(dy);
        if (ax == 0 && ay == 0) {
            return 0;
        }
        int a = 0;
        while (a < 90 && ay * TrigTable.cos(a) > ax * TrigTable.sin(a)) {
            a++;
        }
        if (dx >= 0) {
            return dy >= 0 ? a : (360 - a) % 360;
        }
        return dy >= 0 ? 180 - a : 180 + a;
    }

    /** Squared distance: callers only compare distances. */
    public static long distance(int x1, int y1, int x2, int y2) {
        long dx = x2 - x1;
        long dy = y2 - y1;
        return dx * dx + dy * dy;
    }

    /** True when segment (x1,y1)-(x2,y2) meets segment (x3,y3)-(x4,y4); out is not written. */
    public static boolean segmentsIntersect(long x1, long y1, long x2, long y2,
            long x3, long y3, long x4, long y4, int[] out) {
        int d1 = side(x3, y3, x4, y4, x1, y1);
        int d2 = side(x3, y3, x4, y4, x2, y2);
        int d3 = side(x1, y1, x2, y2, x3, y3);
        int d4 = side(x1, y1, x2, y2, x4, y4);
        return d1 * d2 <= 0 && d3 * d4 <= 0 && !(d1 == 0 && d2 == 0);
    }

    private static int side(long ax, long ay, long bx, long by, long px, long py) {
        long cross = (bx - ax) * (py - ay) - (by - ay) * (px - ax);
        return cross > 0 ? 1 : (cross < 0 ? -1 : 0);
    }
}
