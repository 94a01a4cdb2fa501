/*
 * Checks, on a program instance of its own, how the f1, f2, nf and sample-size fields refuse bad
 * text, truncate and bound numbers, and keep the sample size fixed while frozen. Each test ends by
 * entering or pressing back the default it changed, since the instance is shared.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules that the fields keep, in all three programs. */
class RulesTest {

  static SpectrumAnalyzer app;

  @BeforeAll
  static void start() throws Exception {
    app = Program.start();
  }

  @Test
  void aWrongNumberFormatIsRefusedWithTheFieldsOwnMessageAndTheOldValueBack() throws Exception {
    // Each field has its own message wording, and the old value comes back in its field's format:
    // decimals for f1 and f2, integers for nf and sample size.
    refused(app.f1Field, "Status: f1 had incorrect number format", "0.0");
    refused(app.f2Field, "Status: f2 has incorrect number format", "4000.0");
    refused(app.nfField, "Status: nf had incorrect number format", "1000");
    refused(app.sampleSizeField, "Status: sample size had incorrect number format", "8820");
  }

  @Test
  void nfIsTruncatedAndHeldWithin2To441000() throws Exception {
    // 7.9 is truncated, not rounded; 1 is raised to the minimum of 2; 1e9 parses as a number and
    // is lowered to 441000.
    entered(app.nfField, "7.9", "7");
    entered(app.nfField, "1", "2");
    entered(app.nfField, "1e9", "441000");
    entered(app.nfField, "1000", "1000");
  }

  @Test
  void sampleSizeIsTruncatedAndHeldWithin2To441000() throws Exception {
    entered(app.sampleSizeField, "100.9", "100");
    entered(app.sampleSizeField, "1", "2");
    entered(app.sampleSizeField, "1e9", "441000");
    entered(app.sampleSizeField, "8820", "8820");
  }

  @Test
  void sampleSizeStaysConstantWhileFrozen() throws Exception {
    Program.press(app.freezeButton);
    Program.enter(app.sampleSizeField, "100");
    assertEquals("Status: sample size constant while frozen", app.statusLine.getText());
    assertEquals("8820", app.sampleSizeField.getText());
    Program.press(app.freezeButton);
  }

  static void refused(TextField field, String status, String old) throws Exception {
    // The letter O stands in place of the zeros, so the text cannot be parsed as a number.
    Program.enter(field, "4OOO");
    assertEquals(status, app.statusLine.getText());
    assertEquals(old, field.getText());
  }

  static void entered(TextField field, String text, String value) throws Exception {
    Program.enter(field, text);
    assertEquals(value, field.getText());
  }
}
