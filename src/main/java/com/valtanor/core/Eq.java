/*
 * The EQ curve: ten gains in dB at 31 Hz to 16 kHz, read between its bands by straight lines on a
 * logarithmic frequency axis and held flat beyond its ends. The phone's effects take it at other
 * frequencies: 31 one-third-octave bands for DynamicsProcessing, each device band's centre for
 * Equalizer. With the preamp on, the whole curve is lowered by its highest boost, so the loudest
 * band sits at 0 dB and a boost never clips.
 */
package com.valtanor.core;

/** The 10-band curve and its translation to the phone's bands. */
public final class Eq {

    /** Centre frequencies of the curve's ten bands, in Hz. */
    public static final double[] BANDS = {31, 63, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};

    /** Lowest and highest gain a band takes, in dB. */
    public static final double MIN_DB = -12;
    public static final double MAX_DB = 12;

    /** ISO one-third-octave centres from 20 Hz to 20 kHz: the phone's 31 bands. */
    private static final double[] PHONE = {20, 25, 31.5, 40, 50, 63, 80, 100, 125, 160, 200, 250,
            315, 400, 500, 630, 800, 1000, 1250, 1600, 2000, 2500, 3150, 4000, 5000, 6300, 8000,
            10000, 12500, 16000, 20000};

    private Eq() {}

    /** The curve's gain at fcHz, before the preamp. */
    public static double at(double[] curve, double fcHz) {
        if (fcHz <= BANDS[0]) return curve[0];
        for (int i = 1; i < BANDS.length; i++) {
            if (fcHz <= BANDS[i]) {
                double t = Math.log(fcHz / BANDS[i - 1]) / Math.log(BANDS[i] / BANDS[i - 1]);
                return curve[i - 1] + (curve[i] - curve[i - 1]) * t;
            }
        }
        return curve[BANDS.length - 1];
    }

    /** What the preamp takes off: the highest boost, or 0 when it is off or nothing is boosted. */
    public static double preamp(double[] curve, boolean on) {
        if (!on) return 0;
        double max = 0;
        for (double g : curve) max = Math.max(max, g);
        return max;
    }

    /** The gain to set at fcHz, preamp included. */
    public static double gainAt(double[] curve, double fcHz, boolean preamp) {
        return at(curve, fcHz) - preamp(curve, preamp);
    }

    /**
     * Upper edges of the 31 phone bands (a sixth of an octave above each centre), as
     * DynamicsProcessing takes each band's cutoff frequency.
     */
    public static double[] phoneBandCutoffs() {
        double[] fc = new double[PHONE.length];
        for (int i = 0; i < PHONE.length; i++) fc[i] = PHONE[i] * Math.pow(2, 1.0 / 6);
        return fc;
    }

    /** The gains of the 31 phone bands, each taken at its centre, preamp included. */
    public static double[] phoneBandGains(double[] curve, boolean preamp) {
        double[] g = new double[PHONE.length];
        for (int i = 0; i < PHONE.length; i++) g[i] = gainAt(curve, PHONE[i], preamp);
        return g;
    }
}
