/*
 * Stand-in for the microphone, for machines without a sound card. Java Sound finds this provider
 * through META-INF/services; its one mixer hands out a TargetDataLine that plays the WAV file
 * named by the system property "microphone". Without that property it offers no mixer, so a real
 * microphone is used where there is one.
 */
package stubs;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class MicrophoneProvider extends MixerProvider {

  public Mixer.Info[] getMixerInfo() {
    if (System.getProperty("microphone") == null) {
      return new Mixer.Info[0];
    }
    return new Mixer.Info[] { MicrophoneMixer.INFO };
  }

  public Mixer getMixer(Mixer.Info info) {
    if (info != MicrophoneMixer.INFO || System.getProperty("microphone") == null) {
      throw new IllegalArgumentException("no stand-in microphone for " + info);
    }
    return new MicrophoneMixer(System.getProperty("microphone"));
  }
}
