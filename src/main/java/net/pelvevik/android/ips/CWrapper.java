/*
 * Loads the native library named positioner and keeps the object returned by a, built from the
 * constructor arguments. Callers pass that object back into the native methods declared here.
 */
package net.pelvevik.android.ips;

class CWrapper {

    public CWrapper(final double startingTx, final int minBeaconCount, final int minObsCount)
            throws PositionerException {
        // Must run before any native method is called, so it precedes the call to a; a missing
        // library throws UnsatisfiedLinkError.
        System.loadLibrary("positioner");

        javaPositioner = a(
                startingTx,
                minBeaconCount,
                minObsCount);

        // A null result turns into PositionerException, so a constructed instance always holds a
        // non-null object.
        if (javaPositioner == null) {
            throw new PositionerException();
        }
    }

    public Object getJavaPositioner() {
        return javaPositioner;
    }

    private final Object javaPositioner;

    public native Object a(double startingTx, int minBeaconCount, int minObsCount);
    public native int b(Object positioner, String nid, int encryptedValueLength, long timeStamp, double rssi);
    public native int c(Object positioner, long timeStamp, double heading);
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
