/*
 * Stand-in for the microphone: the mixer that hands out the line playing a WAV file. Members the
 * programs never call give plain answers.
 */
package stubs;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

public class MicrophoneMixer extends PlainLine implements Mixer {

  static final Mixer.Info INFO =
      new Mixer.Info("stand-in microphone", "stubs", "plays a WAV file as microphone input", "1.0") {};

  /** Signed 16-bit mono at any rate: the line converts the file to the format it is opened with. */
  static final DataLine.Info LINE_INFO = new DataLine.Info(TargetDataLine.class,
      new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, 1, 2,
          AudioSystem.NOT_SPECIFIED, false));

  private final String file;

  MicrophoneMixer(String file) {
    this.file = file;
  }

  public Mixer.Info getMixerInfo() {
    return INFO;
  }

  public boolean isLineSupported(Line.Info info) {
    return info.matches(LINE_INFO);
  }

  public Line getLine(Line.Info info) {
    if (!isLineSupported(info)) {
      throw new IllegalArgumentException("the stand-in microphone has no " + info);
    }
    return new MicrophoneLine(file);
  }

  public Line.Info[] getSourceLineInfo() {
    return new Line.Info[0];
  }

  public Line.Info[] getTargetLineInfo() {
    return new Line.Info[] { LINE_INFO };
  }

  public Line.Info[] getSourceLineInfo(Line.Info info) {
    return new Line.Info[0];
  }

  public Line.Info[] getTargetLineInfo(Line.Info info) {
    return new Line.Info[] { LINE_INFO };
  }

  public int getMaxLines(Line.Info info) {
    return AudioSystem.NOT_SPECIFIED;
  }

  public Line[] getSourceLines() {
    return new Line[0];
  }

  /**
   * Always an empty array, even while a line from getLine is open, whereas Java Sound's Mixer
   * contract has getTargetLines list the target lines currently open on the mixer.
   */
  public Line[] getTargetLines() {
    return new Line[0];
  }

  public void synchronize(Line[] lines, boolean maintainSync) {}

  public void unsynchronize(Line[] lines) {}

  public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
    return false;
  }

  public Line.Info getLineInfo() {
    return new Line.Info(Mixer.class);
  }

  public boolean isOpen() {
    return true;
  }
}
