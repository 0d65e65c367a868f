package net.pelvevik.android.ips;

class CWrapper {

    /**
     * The arguments go straight to a. A null result throws PositionerException, so
     * getJavaPositioner never returns null on a constructed wrapper. System.loadLibrary ignores
     * repeat loads of the same library.
     */
    public CWrapper(final double sampleRate, final int nOfParticles, final int minNOfLocations)
            throws PositionerException {
        System.loadLibrary("positioner");

        javaPositioner = a(
                sampleRate,
                nOfParticles,
                minNOfLocations);

        if (javaPositioner == null) {
            throw new PositionerException();
        }
    }

    public Object getJavaPositioner() {
        return javaPositioner;
    }

    /**
     * The object returned by a, passed back as the first argument of b through n.
     */
    private final Object javaPositioner;

    public native Object a(double sampleRate, int nOfParticles, int minNOfLocations);
    public native int b(Object positioner, String nid, int txPower, long timeStamp, double rssi);
    public native int c(Object positioner, long timeStamp, double metre);
    public native int d(Object positioner, long time);
    public native double e(Object positioner);
    public native double f(Object positioner);
    public native int g(Object positioner);
    public native String h(Object positioner);
    public native int i(Object positioner);
    public native double j(Object positioner);
    public native double k(Object positioner);
    public native double l(Object positioner);
    public native String m(Object positioner);
    public native int n(Object positioner);
}
