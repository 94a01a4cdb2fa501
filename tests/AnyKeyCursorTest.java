import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Robot;
import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Test;

/**
 * The cursor keys of 002 and 003, pressed for real after a click in the spectrum: Left moves the
 * cursor one bin left, every other key one bin right.
 */
class AnyKeyCursorTest {

  @Test
  void afterAClickLeftMovesTheCursorLeftAndEveryOtherKeyRight() throws Exception {
    SpectrumAnalyzer app = Program.start();
    Robot robot = Program.mouse(app, 510, 200);
    assertEquals("cursor: 2000.0 Hz", Program.cursor(app));
    Program.type(app, robot, KeyEvent.VK_RIGHT, KeyEvent.VK_RIGHT, KeyEvent.VK_RIGHT);
    assertEquals("cursor: 2012.0 Hz", Program.cursor(app));
    Program.type(app, robot, KeyEvent.VK_LEFT);
    assertEquals("cursor: 2008.0 Hz", Program.cursor(app));
    Program.type(app, robot, KeyEvent.VK_UP, KeyEvent.VK_A);
    assertEquals("cursor: 2016.0 Hz", Program.cursor(app));
  }
}
