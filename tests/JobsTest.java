/*
 * Checks, against one SpectrumAnalyzer started once through Program.start, each job the programs
 * share: drawing the trace and spectrum, the band and sample-size fields, mean removal, the Hann
 * window, the percent and decibel scales, the cursor, freeze, store, the help window and the
 * applet info. Tests drive the program only through Program's helpers and wait for a capture pass
 * before reading labels and images. Because the instance is shared, putTheSettingsBack runs after
 * every test to restore the fields, boxes and frozen state and to delete stored spectrum files, so
 * each test starts from the same settings.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One test for each job that all three programs share, run against each of them. The microphone
 * plays a 440 Hz sine over a constant offset.
 */
class JobsTest {

  /**
   * Shared by all tests, so whatever one test leaves behind reaches the next unless the after-each
   * method puts it back.
   */
  static SpectrumAnalyzer app;

  @BeforeAll
  static void start() throws Exception {
    app = Program.start();
  }

  @AfterEach
  void putTheSettingsBack() throws Exception {
    // Unfreeze first: while frozen, the sample-size field refuses changes (see RulesTest), so
    // entering 8820 below would not take effect.
    if (app.frozen) {
      Program.press(app.freezeButton);
    }
    Program.enter(app.f1Field, "0");
    Program.enter(app.f2Field, "4000");
    Program.enter(app.nfField, "1000");
    Program.enter(app.sampleSizeField, "8820");
    Program.check(app.zeroBox, true);
    Program.check(app.rectBox, true);
    Program.check(app.linBox, true);
    // stored gives the first matching file each time, so deleting and asking again removes every
    // Freq-Ampl file in the working directory.
    for (File file = stored(); file != null; file = stored()) {
      file.delete();
    }
  }

  @Test
  void mainOpensTheWindowAndStartCapturesTheMicrophone() throws Exception {
    Frame window = Program.window("Spectrum Analyzer");
    assertEquals(new Dimension(1020, 600), window.getSize());
    Program.pass(app);
    // The trace replaced the red picture that init draws.
    assertEquals(Color.white.getRGB(), app.BuffImage1.getRGB(0, 0));
  }

  @Test
  void eachPassDrawsTheTraceAndTheSpectrumAndShowsThePeakFrequency() throws Exception {
    Program.pass(app);
    assertEquals("peak-frequency: 440.0 Hz", app.peakFreqLabel.getText());
    boolean trace = false;
    // Any red pixel in column 500, over the nyMic rows of the trace image, counts as the trace
    // being drawn.
    for (int y = 0; y < app.nyMic; y++) {
      trace |= app.BuffImage1.getRGB(500, y) == Color.red.getRGB();
    }
    assertTrue(trace);
    // Bin 110 of 1000 is 440 Hz and lies at x=110; the peak is drawn at the top.
    assertEquals(Color.blue.getRGB(), app.BuffImage2.getRGB(110, 1));
  }

  @Test
  void f1SetsTheLowerEndOfTheBand() throws Exception {
    Program.enter(app.f1Field, "500");
    assertEquals("Status: f1 changed to 500.0 Hz", app.statusLine.getText());
    Program.pass(app);
    double peak = Program.peak(app);
    // With the band raised to 500 Hz, the 440 Hz tone lies outside it, so the test expects the
    // largest amplitude left to fall within the first 100 Hz of the band.
    assertTrue(peak >= 500 && peak < 600, "peak " + peak);
  }

  @Test
  void f2SetsTheUpperEndOfTheBand() throws Exception {
    Program.enter(app.f2Field, "400");
    assertEquals("Status: f2 changed to 400.0 Hz", app.statusLine.getText());
    Program.pass(app);
    double peak = Program.peak(app);
    // Mirror of the f1 case: the tone lies above the band, so the peak must fall in the band's top
    // 100 Hz.
    assertTrue(peak >= 300 && peak < 400, "peak " + peak);
  }

  @Test
  void nfSetsTheNumberOfAmplitudesInTheBand() throws Exception {
    Program.enter(app.nfField, "5");
    assertEquals("Status: nf changed to 5", app.statusLine.getText());
    Program.pass(app);
    // Five amplitudes from 0 to 4000 Hz lie 800 Hz apart.
    assertEquals(0, Program.peak(app) % 800);
  }

  @Test
  void sampleSizeSetsTheSamplesPerPass() throws Exception {
    Program.enter(app.sampleSizeField, "4410");
    assertEquals(" points (0.1 s)", app.sampleTimeLabel.getText());
    assertEquals("frequency-resolution: 10.0 Hz", app.freqResLabel.getText());
    assertEquals("Status: sample size changed to 4410", app.statusLine.getText());
    // The coarser resolution of 0.1 s widens the peak: 444 Hz, one bin beside it, is over half.
    Program.click(app, 121, 200);
    Program.pass(app);
    assertTrue(percent() > 50, app.cursorLabel.getText());
    Program.enter(app.sampleSizeField, "8820");
    Program.pass(app);
    // Back at 8820 samples, which is 0.2 s and a 5 Hz resolution, the peak narrows and 444 Hz
    // drops below half.
    assertTrue(percent() < 50, app.cursorLabel.getText());
  }

  @Test
  void zeroSubtractsTheMeanOfTheSamples() throws Exception {
    Program.check(app.zeroBox, false);
    Program.pass(app);
    // Without mean removal, the 0.4 offset wins: with a rectangular window the 0 Hz bin gets
    // N·0.4, while the 0.5 sine, sitting on a whole bin (440 / 5 = 88), gets only N·0.5/2 =
    // N·0.25.
    assertEquals("peak-frequency: 0.0 Hz", app.peakFreqLabel.getText());
  }

  @Test
  void hannWindowSuppressesTheLeakageBesideThePeak() throws Exception {
    Program.check(app.logBox, true);
    // x = 126 is bin 116, 464 Hz, six bins from the peak; the log scale makes the cursor label
    // read in dB so the two windows can be compared.
    Program.click(app, 126, 200);
    Program.pass(app);
    double rect = decibel();
    Program.check(app.hannBox, true);
    Program.pass(app);
    double hann = decibel();
    assertTrue(hann < rect - 15, "rect " + rect + " dB, Hann " + hann + " dB");
  }

  @Test
  void amplitudeIsShownInPercentOrInDecibelBelowThePeak() throws Exception {
    Program.click(app, 120, 200);
    Program.pass(app);
    // Amplitudes are relative to the peak, so the cursor on the peak itself reads 100 % and then 0
    // dB.
    assertEquals("cursor: 440.0 Hz,  100.0 %", app.cursorLabel.getText());
    Program.check(app.logBox, true);
    Program.pass(app);
    assertEquals("cursor: 440.0 Hz,  0.0 dB", app.cursorLabel.getText());
    // On the log scale 0 dB is drawn at the very top.
    assertEquals(Color.blue.getRGB(), app.BuffImage2.getRGB(110, 0));
  }

  @Test
  void aClickInsideTheSpectrumPlacesTheCursorAndOneOutsideChangesNothing() throws Exception {
    Program.click(app, 510, 200);
    Program.pass(app);
    assertTrue(app.cursorLabel.getText().startsWith("cursor: 2000.0 Hz,  "), app.cursorLabel.getText());
    // y = 370 is outside the spectrum's height, and x = 1010 maps to bin 1000, one past the last
    // of the 1000 bins, so neither click moves the cursor from bin 500 at 2000 Hz.
    Program.click(app, 510, 370);
    Program.click(app, 1010, 200);
    Program.pass(app);
    assertTrue(app.cursorLabel.getText().startsWith("cursor: 2000.0 Hz,  "), app.cursorLabel.getText());
  }

  @Test
  void freezeHoldsTheSampleForTheSettingsAndRunResumes() throws Exception {
    Program.press(app.freezeButton);
    assertEquals(" run ", app.freezeButton.getLabel());
    assertEquals("store", app.storeButton.getLabel());
    assertEquals("Status: displaying captured data-set", app.statusLine.getText());
    Program.enter(app.f1Field, "500");
    Program.pass(app);
    // The frozen sample is worked through again with the new band, so the peak follows f1 without
    // new sound.
    assertTrue(Program.peak(app) >= 500, app.peakFreqLabel.getText());
    Program.press(app.freezeButton);
    assertEquals("freeze", app.freezeButton.getLabel());
    assertEquals("", app.storeButton.getLabel());
    assertEquals("Status: capturing sound", app.statusLine.getText());
  }

  @Test
  void storeWritesTheNormalisedSpectrumOnlyWhileFrozen() throws Exception {
    Program.press(app.storeButton);
    // The pass gives a stray write time to happen before the test checks that nothing was stored
    // while running.
    Program.pass(app);
    assertEquals(null, stored());
    Program.press(app.freezeButton);
    Program.press(app.storeButton);
    // Storing may finish after the press returns, so the test polls for the file.
    Program.await(() -> stored() != null, "Freq-Ampl-<milliseconds>.txt");
    Program.pass(app);
    Program.press(app.freezeButton);
    File file = stored();
    List<String> lines = Files.readAllLines(file.toPath());
    file.delete();
    assertEquals(1001, lines.size());
    assertEquals("frequency (Hz) \tamplitude", lines.get(0));
    assertTrue(lines.get(1).startsWith("0.0\t"), lines.get(1));
    assertEquals("440.0\t1.0", lines.get(111));
    assertTrue(lines.get(1000).startsWith("3996.0\t"), lines.get(1000));
  }

  @Test
  void infoOpensTheHelpAndClosingItClosesOnlyThatWindow() throws Exception {
    Program.press(app.infoButton);
    Program.await(() -> Program.window("informations") != null, "the informations window");
    Frame info = Program.window("informations");
    assertTrue(((TextArea) info.getComponent(0)).getText().contains("sample size: number of points collected per sample"));
    // After the close event is dispatched on the event thread, the help frame must be disposed,
    // the main window must stay, and a further pass must show that capture is still running.
    EventQueue.invokeAndWait(() -> info.dispatchEvent(new WindowEvent(info, WindowEvent.WINDOW_CLOSING)));
    assertFalse(info.isDisplayable());
    assertNotNull(Program.window("Spectrum Analyzer"));
    Program.pass(app);
  }

  @Test
  void getAppletInfoGivesTheTitleAuthorAndDate() {
    String info = app.getAppletInfo();
    // (?s) lets .+ cross line breaks; the text must start with the title line, have an author
    // line, and end with a year starting 20 followed by a space.
    assertTrue(info.matches("(?s)Title:SpectrumAnalyzer +\nAuthor: .+\n.+ 20\\d\\d "), info);
  }

  static File stored() {
    // Looks only in the working directory, where the store button's file appears, for names of
    // Freq-Ampl- followed by digits.
    File[] files = new File(".").listFiles((dir, name) -> name.matches("Freq-Ampl-\\d+\\.txt"));
    return files.length == 0 ? null : files[0];
  }

  static double percent() {
    String text = app.cursorLabel.getText();
    // Reads the number between the comma and the percent sign, so "cursor: 440.0 Hz,  100.0 %"
    // gives 100.0.
    return Double.parseDouble(text.substring(text.indexOf(",") + 1, text.indexOf("%")).trim());
  }

  static double decibel() {
    String text = app.cursorLabel.getText();
    // Same for decibels: "cursor: 440.0 Hz,  0.0 dB" gives 0.0.
    return Double.parseDouble(text.substring(text.indexOf(",") + 1, text.indexOf("dB")).trim());
  }
}
