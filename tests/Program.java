import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Starts the program through its own main, with the stand-in microphone playing one second of a
 * 440 Hz sine at half of full scale over an offset of 0.4 of full scale, and works its controls as
 * a user does.
 */
final class Program {

  static SpectrumAnalyzer start() throws Exception {
    byte[] bytes = new byte[2 * 44100];
    for (int i = 0; i < 44100; i++) {
      int value = (int) Math.round(32767 * (0.4 + 0.5 * Math.sin(2 * Math.PI * 440 * i / 44100)));
      bytes[2 * i] = (byte) value;
      bytes[2 * i + 1] = (byte) (value >> 8);
    }
    File wav = File.createTempFile("sine", ".wav");
    wav.deleteOnExit();
    AudioFormat format = new AudioFormat(44100, 16, 1, true, false);
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes), format, 44100),
        AudioFileFormat.Type.WAVE, wav);
    System.setProperty("microphone", wav.getPath());
    // The toolkit's thread may load MouseEvent as a window shows; loading it here first keeps the
    // two from waiting on each other.
    Class.forName(MouseEvent.class.getName());
    SpectrumAnalyzer.main(new String[0]);
    return (SpectrumAnalyzer) window("Spectrum Analyzer").getComponent(0);
  }

  static Frame window(String title) {
    for (Frame frame : Frame.getFrames()) {
      if (frame.getTitle().startsWith(title) && frame.isShowing()) {
        return frame;
      }
    }
    return null;
  }

  static void enter(TextField field, String text) throws Exception {
    EventQueue.invokeAndWait(() -> {
      field.setText(text);
      field.dispatchEvent(new ActionEvent(field, ActionEvent.ACTION_PERFORMED, text));
    });
  }

  static void press(Button button) throws Exception {
    EventQueue.invokeAndWait(() ->
        button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, "")));
  }

  static void check(Checkbox box, boolean state) throws Exception {
    EventQueue.invokeAndWait(() -> box.setState(state));
  }

  static void click(Component component, int x, int y) throws Exception {
    EventQueue.invokeAndWait(() -> component.dispatchEvent(new MouseEvent(component,
        MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1)));
  }

  /** Clicks with the real mouse at x, y of the applet, then waits for a pass. */
  static Robot mouse(SpectrumAnalyzer app, int x, int y) throws Exception {
    Robot robot = new Robot();
    robot.setAutoDelay(50);
    Point at = app.getLocationOnScreen();
    robot.mouseMove(at.x + x, at.y + y);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    robot.waitForIdle();
    pass(app);
    return robot;
  }

  /** Presses and releases the keys on the real keyboard, then waits for a pass. */
  static void type(SpectrumAnalyzer app, Robot robot, int... keys) throws Exception {
    for (int key : keys) {
      robot.keyPress(key);
      robot.keyRelease(key);
    }
    robot.waitForIdle();
    pass(app);
  }

  /** The cursor label up to its amplitude. */
  static String cursor(SpectrumAnalyzer app) {
    return app.cursorLabel.getText().split(",")[0];
  }

  /** Waits until the capture thread has gone through a whole pass that began after this call. */
  static void pass(SpectrumAnalyzer app) throws Exception {
    for (int i = 0; i < 2; i++) {
      EventQueue.invokeAndWait(() -> app.cursorLabel.setText(""));
      await(() -> !app.cursorLabel.getText().isEmpty(), "a pass of the capture thread");
    }
  }

  static void await(BooleanSupplier condition, String what) throws InterruptedException {
    long end = System.currentTimeMillis() + 30000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("waited 30 s for " + what);
      }
      Thread.sleep(20);
    }
  }

  static double peak(SpectrumAnalyzer app) {
    return Double.parseDouble(app.peakFreqLabel.getText().replaceAll("[^0-9.]", ""));
  }
}
