import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Robot;
import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Test;

/**
 * The cursor keys of 001, pressed for real after a click in the spectrum: Left and Right move one
 * bin, Up puts the cursor on the peak, Down hides it.
 */
class ArrowKeysCursorTest {

  @Test
  void afterAClickTheArrowKeysMoveTheCursor() throws Exception {
    SpectrumAnalyzer app = Program.start();
    Robot robot = Program.mouse(app, 510, 200);
    assertEquals("cursor: 2000.0 Hz", Program.cursor(app));
    Program.type(app, robot, KeyEvent.VK_RIGHT, KeyEvent.VK_RIGHT, KeyEvent.VK_RIGHT);
    assertEquals("cursor: 2012.0 Hz", Program.cursor(app));
    Program.type(app, robot, KeyEvent.VK_LEFT);
    assertEquals("cursor: 2008.0 Hz", Program.cursor(app));
    Program.type(app, robot, KeyEvent.VK_UP);
    assertEquals("cursor: 440.0 Hz", Program.cursor(app));
    Program.type(app, robot, KeyEvent.VK_DOWN);
    assertEquals("cursor: out of spectrum", Program.cursor(app));
  }
}
