/*
 * Makes one shared PhoenixMixer available to Java Sound's provider lookup and creates it lazily on
 * first use. Every entry point first checks the os.version property. Off that platform, the
 * provider lists no mixers, reports none as supported, and refuses getMixer. When a mixer is
 * requested, it matches the request against the shared mixer's Info, first by identity and then by
 * name.
 */
package cl.mc3d.audio.android;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * MixerProvider de Phoenix/Android.
 *
 * Solo expone PhoenixMixer cuando os.version indica Android.
 */
public final class PhoenixMixerProvider extends MixerProvider {
    /**
     * Static, so every provider instance hands out the same mixer.
     */
    private static PhoenixMixer mixer;

    private static boolean isPhoenixAndroid() {
        try {
            // A missing property reads as empty and fails the check. A version string containing
            // "android" in any letter case passes, and any error while reading it counts as not
            // Android.
            String osVersion = System.getProperty("os.version", "");
            return osVersion != null && osVersion.toLowerCase().contains("android");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Synchronized so that concurrent first calls cannot create two mixers.
     */
    private static synchronized PhoenixMixer getOrCreatePhoenixMixer() {
        if (mixer == null) {
            mixer = new PhoenixMixer();
        }
        return mixer;
    }

    @Override
    public Mixer.Info[] getMixerInfo() {
        if (!isPhoenixAndroid()) {
            return new Mixer.Info[0];
        }
        PhoenixMixer phoenixMixer = getOrCreatePhoenixMixer();
        return new Mixer.Info[] { phoenixMixer.getMixerInfo() };
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (!isPhoenixAndroid()) {
            throw new IllegalArgumentException("Phoenix Android Audio mixer is not available outside Android/Phoenix");
        }
        PhoenixMixer phoenixMixer = getOrCreatePhoenixMixer();
        // A null Info asks for the default mixer, which here is the only one.
        if (info == null) {
            return phoenixMixer;
        }
        Mixer.Info phoenixInfo = phoenixMixer.getMixerInfo();
        if (phoenixInfo.equals(info)) {
            return phoenixMixer;
        }
        // An Info object from elsewhere that carries the same name is also accepted, because Info
        // equality is identity.
        if (phoenixInfo.getName().equals(info.getName())) {
            return phoenixMixer;
        }
        throw new IllegalArgumentException("Mixer not supported by Phoenix Android Audio: " + info);
    }

    @Override
    public boolean isMixerSupported(Mixer.Info info) {
        if (!isPhoenixAndroid()) {
            return false;
        }
        PhoenixMixer phoenixMixer = getOrCreatePhoenixMixer();
        if (info == null) {
            return true;
        }
        Mixer.Info phoenixInfo = phoenixMixer.getMixerInfo();
        if (phoenixInfo.equals(info)) {
            return true;
        }
        return phoenixInfo.getName().equals(info.getName());
    }
}
