import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Closing the main window ends the program: it runs in a JVM of its own, started by main below. */
class MainWindowCloseTest {

  @Test
  void closingTheMainWindowEndsTheProgram() throws Exception {
    File log = File.createTempFile("program", ".log");
    log.deleteOnExit();
    Process program = new ProcessBuilder(
        System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
        "-cp", System.getProperty("java.class.path"), "MainWindowCloseTest")
        .redirectErrorStream(true).redirectOutput(log).start();
    boolean ended = program.waitFor(30, TimeUnit.SECONDS);
    program.destroyForcibly();
    String output = Files.readString(log.toPath());
    assertTrue(ended, "still running after its window was closed: " + output);
    assertEquals("closing the window\n", output);
    assertEquals(0, program.exitValue());
  }

  /** Starts the program as its main does and closes its window as a user does. */
  public static void main(String[] args) throws Exception {
    SpectrumAnalyzer app = Program.start();
    Program.pass(app);
    Frame window = Program.window("Spectrum Analyzer");
    System.out.println("closing the window");
    EventQueue.invokeAndWait(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
  }
}
