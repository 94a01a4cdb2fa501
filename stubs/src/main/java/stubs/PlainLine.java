/*
 * Stand-in for the microphone: the Line members that the mixer and the line share, none of which
 * the programs call, with plain answers.
 */
package stubs;

import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;

abstract class PlainLine implements Line {

  public void open() {}

  public void close() {}

  public Control[] getControls() {
    return new Control[0];
  }

  public boolean isControlSupported(Control.Type control) {
    return false;
  }

  public Control getControl(Control.Type control) {
    throw new IllegalArgumentException("no controls");
  }

  public void addLineListener(LineListener listener) {}

  public void removeLineListener(LineListener listener) {}
}
