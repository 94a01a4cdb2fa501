/*
 * Stand-in for the microphone: a TargetDataLine that plays a WAV file. open converts the file to
 * the format asked for; read hands out its bytes, starting the file over at its end, and takes as
 * long as that much sound lasts. Members the programs never call give plain answers.
 */
package stubs;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

public class MicrophoneLine extends PlainLine implements TargetDataLine {

  private final String file;
  private AudioFormat format;
  private byte[] sound;
  private int position;

  MicrophoneLine(String file) {
    this.file = file;
  }

  public void open(AudioFormat format) throws LineUnavailableException {
    try (AudioInputStream in = AudioSystem.getAudioInputStream(format,
        AudioSystem.getAudioInputStream(new File(file)))) {
      sound = in.readAllBytes();
    } catch (IOException | UnsupportedAudioFileException | IllegalArgumentException e) {
      throw new LineUnavailableException(file + ": " + e);
    }
    this.format = format;
    position = 0;
  }

  public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
    open(format);
  }

  public int read(byte[] b, int off, int len) {
    for (int i = 0; i < len; i++) {
      b[off + i] = sound[position];
      position = (position + 1) % sound.length;
    }
    try {
      Thread.sleep(Math.round(1000d * len / format.getFrameSize() / format.getFrameRate()));
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    return len;
  }

  public void drain() {}

  public void flush() {}

  public void start() {}

  public void stop() {}

  public boolean isRunning() {
    return false;
  }

  public boolean isActive() {
    return false;
  }

  public AudioFormat getFormat() {
    return format;
  }

  public int getBufferSize() {
    return 0;
  }

  public int available() {
    return 0;
  }

  public int getFramePosition() {
    return 0;
  }

  public long getLongFramePosition() {
    return 0;
  }

  public long getMicrosecondPosition() {
    return 0;
  }

  public float getLevel() {
    return AudioSystem.NOT_SPECIFIED;
  }

  public Line.Info getLineInfo() {
    return MicrophoneMixer.LINE_INFO;
  }

  public boolean isOpen() {
    return sound != null;
  }
}
