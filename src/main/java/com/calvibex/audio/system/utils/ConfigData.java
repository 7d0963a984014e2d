package com.calvibex.audio.system.utils;

/**
 * One mode of res/raw/config: input volume, TDA quarter and noise value.
 */
public class ConfigData {
    private int vol;
    private int tda;
    private double noise;

    public int getVol() {
        return vol;
    }

    public int getTda() {
        return tda;
    }

    public double getNoise() {
        return noise;
    }

    @Override
    public String toString() {
        // Gives one line such as "vol = 3 tda = 1 noise = 0.5".
        return "vol = " + vol + " tda = " + tda + " noise = " + noise;
    }
}
