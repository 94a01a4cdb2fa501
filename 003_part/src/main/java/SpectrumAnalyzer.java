/*
 * Captures 16-bit mono sound from the microphone, computes a discrete Fourier amplitude at nf
 * evenly spaced frequencies from f1 up to f2, and draws the signal and its spectrum, either inside
 * an applet host or in its own frame. init lays out the AWT controls and paints placeholders into
 * three off-screen images. start opens the capture line once and launches a background thread that
 * loops forever: it reads, removes the mean, applies the window, transforms, redraws those images
 * and calls repaint. update copies the images to the screen. The event handlers mainly change
 * shared fields (f1, f2, nf, doubleBufferSize, frozen, storeFlag, iCursor), and the capture thread
 * picks these up on its next pass; the stored file is also written from inside that loop.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;

public class SpectrumAnalyzer extends Applet
  implements ActionListener, KeyListener, MouseListener {
  
  int nx0  = 10;               // x-position of top window
  int nx   = 1000;             // x-size of windows
  int ny0Mic  = 10;            // y-position of top window
  int nyMic   = 50;            // y-size of microphone window
  /**
   * With the defaults the spectrum window starts at y = 10 + 50 + 10 = 70, leaving a 10 pixel gap
   * below the microphone window.
   */
  int ny0Freq = ny0Mic + nyMic + 10;// y-position of bottom window
  int nyFreq  = 300;           // y-size of spectrum window
  
  /**
   * -1 means no cursor; the cursor is drawn and reported only while 0 <= iCursor < nf, and the
   * arrow keys can move it outside that range.
   */
  int iCursor = -1;            // position of cursor in freq-array
  
  /**
   * These five values build the AudioFormat in captureAudio; the decoding in the capture loop
   * assumes exactly this layout: two bytes per sample, low byte first, signed.
   */
  float sampleRate     = 44100; // sps, Hz
  int sampleSizeInBits = 16;    // bits per sample
  int channels         = 1;     // mono, one microphone
  boolean signed       = true;
  boolean bigEndian    = false;
  
  AudioFormat audioFormat;
  TargetDataLine targetDataLine;
  
  /**
   * 10 s of samples, 10 * 44100 = 441000; this caps both nf and the sample size and sizes every
   * sample and result array.
   */
  int maxIndex         = Math.round(10.f * sampleRate); 
  /**
   * Samples analysed per pass, 0.2 * 44100 = 8820 by default; changed from the sample-size field
   * and clamped to 2..maxIndex.
   */
  int doubleBufferSize = Math.round(0.2f * sampleRate);

  /**
   * Two bytes per 16-bit sample, so 882000 bytes; each read fills only the first
   * 2*doubleBufferSize bytes.
   */
  byte [] tempBuffer   = new byte[2*maxIndex];   
  /**
   * Decoded, mean-removed and windowed samples; only the first doubleBufferSize entries are used
   * in a pass.
   */
  double[] doubleBuffer= new double[maxIndex];

// on/off switch
  boolean frozen   = false;

// user input results
  double f1 = 0;
  /**
   * Bin i lies at f1 + (f2-f1)*i/nf, so f2 itself is never reached; the defaults 0, 4000 and 1000
   * give bins 4 Hz apart.
   */
  double f2 = 4000;
  long nf   = 1000;
 
// result-arrays and labels for storing 
  double[] amplitude= new double[maxIndex];
  /**
   * amplitude holds magnitudes scaled so that the largest is 1; logAmpl holds their decibel values
   * and is filled only while the log box is selected.
   */
  double[] logAmpl  = new double[maxIndex];

  Label   titleLabel;
  Label   f1Label;
  TextField f1Field;
  Label   nfLabel;
  TextField nfField;
  Label   f2Label;
  TextField f2Field;
  Label   statusLine;
  Button  freezeButton;
  Button  storeButton;
  /**
   * Set by the store button while frozen; the capture thread clears it and writes the file on its
   * next pass.
   */
  boolean storeFlag = false;
  Button  infoButton;

  Label   zeroLabel;
  Checkbox zeroBox;

  Label   filterLabel;
  CheckboxGroup filterGroup;
  Checkbox rectBox;
  Checkbox hannBox;

  Label   ampScalingLabel;
  CheckboxGroup ampScalingGroup;
  Checkbox linBox;
  Checkbox logBox;

  Label   peakFreqLabel;
  /**
   * Written by the capture thread: the frequency of the largest bin, rounded to 3 decimals before
   * it is shown.
   */
  double  peakFreq;

  Label   cursorLabel;

  Label   samplingRateLabel;

  Label   sampleSizeLabel;
  TextField sampleSizeField;
  Label   sampleTimeLabel;

  Label   freqResLabel;
  /**
   * sampleRate / doubleBufferSize rounded to 3 decimals, e.g. 44100 / 8820 = 5.0 Hz.
   */
  double  freqRes;

// off-screen images, copied to the screen in update(Graphics g)
  BufferedImage BuffImage1 = new BufferedImage(nx, nyMic,  BufferedImage.TYPE_INT_RGB);
  /**
   * g1 draws the 1000 x 50 microphone trace and g2 the 1000 x 300 spectrum; both are redrawn on
   * every pass of the capture thread.
   */
  Graphics      g1 = BuffImage1.createGraphics();  
  BufferedImage BuffImage2 =new BufferedImage(nx, nyFreq, BufferedImage.TYPE_INT_RGB);
  Graphics      g2 = BuffImage2.createGraphics();  
  /**
   * A one pixel wide column, filled green once in init, that update draws at the cursor position
   * as a vertical marker.
   */
  BufferedImage BuffImage3 =new BufferedImage(1,  nyFreq, BufferedImage.TYPE_INT_RGB);
  Graphics      g3 = BuffImage3.createGraphics();



  /**
   * Runs the applet outside a browser: the frame hosts it, and closing the frame ends the whole
   * process, which also stops the endless capture thread.
   */
  public static void main(String[] args) { // standalone application-version
    SpectrumAnalyzer myApplet = new SpectrumAnalyzer();
     
    Frame myFrame = new Frame("Spectrum Analyzer  -- by Alex Sample");
    // init must come before start, because the capture thread reads checkboxes that init creates;
    // without them the thread would throw and the program would exit.
    myApplet.init();
    myFrame.add(myApplet, BorderLayout.CENTER);
    myFrame.setSize(1020, 600);
    myFrame.setVisible(true);
    myFrame.addWindowListener(
      new WindowAdapter(){
       public void windowClosing(WindowEvent we) {
         System.exit(0);
       }
      }
    );

    myApplet.start();
  }


  public void init() {
  // Initialize the applet window
    setLayout(null);
      
    // With the layout set to null every control is placed by hand; yText walks down the rows and
    // xText across each row.
    int xText, yText;

  // Window 3:
  
    yText = nyMic + nyFreq + 30;
    // First control row at y = 50 + 300 + 30 = 380, just below the spectrum window, which ends at
    // 70 + 300 = 370.
    xText = nx0; 
    f1Label = new Label("f1 (Hz):");
    f1Label.setBounds(xText, yText, 60, 20);
    add(f1Label);
    f1Field = new TextField("" + f1);
    f1Field.setBounds(xText+60, yText, 100, 20);
    add(f1Field);
    // A text field fires actionPerformed only when Enter is pressed, so typed values take effect
    // only then.
    f1Field.addActionListener(this); 

    xText += 400; 
    nfLabel = new Label("nf = ");
    nfLabel.setBounds(xText, yText, 40, 20);
    add(nfLabel);
    xText += 40;
    nfField = new TextField("" + nf);
    nfField.setBounds(xText, yText, 60, 20);
    add(nfField);
    nfField.addActionListener(this);

    // f2 is placed at nx - 200 = 800, at the right end of the row.
    xText = nx-200; 
    f2Label = new Label("f2 (Hz):");
    f2Label.setBounds(xText, yText, 60, 20);
    add(f2Label);
    f2Field = new TextField("" + f2);
    f2Field.setBounds(xText+60, yText, 100, 20);
    add(f2Field);
    f2Field.addActionListener(this);
    
    yText += 30; 
    xText = nx0; 
    // The zero, filter and amplitude checkboxes have no listeners; the capture thread reads their
    // state on every pass.
    zeroBox = new Checkbox("zero", true);
    zeroBox.setBounds(xText, yText, 70, 20);
    add(zeroBox);

    xText += 80; 
    filterLabel = new Label("     filter:");
    filterLabel.setBounds(xText, yText, 60, 20);
    add(filterLabel);

    // The group makes rect and Hann exclusive; only hannBox is tested, and rect means the samples
    // pass unweighted.
    filterGroup = new CheckboxGroup();
    xText += 70; 
    rectBox = new Checkbox("rect", filterGroup, true);
    rectBox.setBounds(xText, yText, 50, 20);
    add(rectBox);
    xText += 60;
    hannBox =new Checkbox("Hann", filterGroup, false);
    hannBox.setBounds(xText, yText, 60, 20);
    add(hannBox);

    xText += 100; 
    ampScalingLabel = new Label("   amplitude:");
    ampScalingLabel.setBounds(xText, yText, 90, 20);
    add(ampScalingLabel);

    xText += 100; 
    ampScalingGroup = new CheckboxGroup();
    linBox = new Checkbox("lin", ampScalingGroup, true);
    linBox.setBounds(xText, yText, 50, 20);
    add(linBox);
    xText += 60; 
    logBox = new Checkbox("log", ampScalingGroup, false);
    logBox.setBounds(xText, yText, 50, 20);
    add(logBox);

  // Window 2
    yText += 30;
    xText = nx0; 
    peakFreq = 0;
    peakFreqLabel = new Label("peak-frequency: " + peakFreq + " Hz");
    peakFreqLabel.setBounds(xText, yText, 200, 20);
    add(peakFreqLabel);

    xText += 210;
    cursorLabel = new Label("cursor: out of spectrum");
    cursorLabel.setBounds(xText, yText, 500, 20);
    add(cursorLabel);

  // Window 1
    yText += 30;
    xText = nx0; 
    samplingRateLabel = new Label("sampling rate: " + sampleRate + " Hz");
    samplingRateLabel.setBounds(xText, yText, 200, 20);
    add(samplingRateLabel);

    xText += 210; 
    sampleSizeLabel = new Label("sample size: ");
    sampleSizeLabel.setBounds(xText, yText, 90, 20);
    add(sampleSizeLabel);

    xText += 90;
    sampleSizeField = new TextField("" + doubleBufferSize);
    sampleSizeField.setBounds(xText, yText, 80, 20);
    add(sampleSizeField);
    sampleSizeField.addActionListener(this);

    xText += 80;
    // Integer divided by float gives float seconds, e.g. 8820 / 44100 = 0.2 s.
    sampleTimeLabel=new Label(" points (" + doubleBufferSize/sampleRate + " s)");
    sampleTimeLabel.setBounds(xText, yText, 150, 20);
    add(sampleTimeLabel);

    xText += 170;
    freqRes=(double)Math.round((1.*sampleRate/doubleBufferSize)*1000)/1000;
    freqResLabel = new Label("frequency-resolution: " + freqRes + " Hz"); 
    freqResLabel.setBounds(xText, yText, 200, 20);
    add(freqResLabel);

  // Line 5 below Windows 1,2
    yText += 30;
    xText = nx0;  
    freezeButton = new Button("freeze");
    freezeButton.setBounds(xText, yText, 70, 40);
    add(freezeButton);
    freezeButton.addActionListener(this);

    xText += 80; 
    // The store button starts with no label and gets one only while frozen; actionPerformed
    // ignores it otherwise.
    storeButton = new Button("");
    storeButton.setBounds(xText, yText, 70, 40);
    add(storeButton);
    storeButton.addActionListener(this);

    xText += 80;
    infoButton = new Button("info");
    infoButton.setBounds(xText, yText, 70, 40);
    add(infoButton);
    infoButton.addActionListener(this);

    xText += 80;
    statusLine = new Label("Status: Capturing sound");
    statusLine.setBounds(xText, yText+10, 500, 20); 
    add(statusLine);

    addKeyListener(this);     // so we can check for arrow-keys, etc.
    addMouseListener(this);   // so we can check for mouse-clicks, etc.

  // Initialize the three drawing-windows
    g1.setColor(Color.red);
    g1.fillRect(0,0,nx,nyMic );
    g1.setColor(Color.green);
    g1.drawString("Microphone,  initialializing", 20, 20);
    g2.setColor(Color.blue);
    g2.fillRect(0,0,nx,nyFreq);
    g2.setColor(Color.yellow);
    g2.drawString("Spectrum, initializing", 20, 20);
    g3.setColor(Color.green);
    g3.fillRect(0,0,1,nyFreq);
  }//init


  public void start() {
    // An applet host calls start again when the page is shown again; the first capture goes on.
    if (targetDataLine == null) {
      captureAudio();
    }
  }


  /**
   * update is overridden so that repaint does not clear the background first; the images cover
   * their areas. The cursor x uses integer division, e.g. iCursor 250 with nf 1000 gives 10 +
   * 250*1000/1000 = 260.
   */
  public void update(Graphics g) { 
    g.drawImage(BuffImage1, nx0, ny0Mic, null);
    g.drawImage(BuffImage2, nx0, ny0Freq,null);
    if (0<=iCursor && iCursor <nf) {
      g.drawImage(BuffImage3, (int)(nx0+iCursor*nx/nf),ny0Freq,null);
    }
  }


  /**
   * Delegates so that a system paint and a repaint draw the same images.
   */
  public void paint(Graphics g) { 
    update(g);
  }



  /**
   * Each branch checks the event source; a field is parsed, clamped where needed and written back
   * in its normalized form, and a bad number restores the previous value in the field.
   */
  public void actionPerformed(ActionEvent evt) {
    if (evt.getSource() == f1Field) {
      try {
        // f1 and f2 are taken without any range check; a field only shows what was parsed, e.g.
        // "100" becomes "100.0".
        f1 = (Double.parseDouble(f1Field.getText()));
        f1Field.setText("" + f1);
        statusLine.setText("Status: f1 changed to " + f1 + " Hz");
      } catch (NumberFormatException e) {
        statusLine.setText("Status: f1 had incorrect number format");
        f1Field.setText("" + f1);
      }
      repaint();
    }

    if (evt.getSource() == nfField) {
      try {
        // Parsed as double and then truncated, so "2.9e3" gives 2900 and "7.8" gives 7; clamping
        // to 2..maxIndex keeps the bins within amplitude and logAmpl.
        nf = (long)(Double.parseDouble(nfField.getText()));
        if (nf > maxIndex) {
          nf = maxIndex;
        }
        if (nf < 2) {
          nf = 2;
        }
        nfField.setText("" + nf );
        statusLine.setText("Status: nf changed to " + nf);
      } catch (NumberFormatException e) {
        statusLine.setText("Status: nf had incorrect number format");
        nfField.setText("" + nf);
      }
      repaint();
    }

    if (evt.getSource() == f2Field) {
      try {
        f2 = Double.parseDouble(f2Field.getText());
        f2Field.setText("" + f2);
        statusLine.setText("Status: f2 changed to " + f2 + " Hz");
      } catch (NumberFormatException e) {
        statusLine.setText("Status: f2 has incorrect number format");
        f2Field.setText("" + f2);
      }
      repaint();
    }

    // While frozen the thread reuses the bytes of the last read, so a larger size would decode
    // bytes that this read never filled.
    if (evt.getSource() == sampleSizeField) {
      if (frozen) {
        sampleSizeField.setText("" + doubleBufferSize);
        statusLine.setText("Status: sample size constant while frozen");
      } else{
        try {
          // Clamping to maxIndex keeps the read inside tempBuffer; e.g. 100000 gives 2.2675737 s
          // and a resolution of 44100/100000 = 0.441 Hz.
          doubleBufferSize = (int)(Double.parseDouble(sampleSizeField.getText()));
          if (doubleBufferSize > maxIndex) {
            doubleBufferSize = maxIndex;
          }
          if (doubleBufferSize < 2) {
            doubleBufferSize = 2;
          }
          sampleSizeField.setText("" + doubleBufferSize );
          sampleTimeLabel.setText(" points (" + doubleBufferSize/sampleRate+" s)");
          freqRes=(double)Math.round((1.*sampleRate/doubleBufferSize)*1000)/1000;
          freqResLabel.setText("frequency-resolution: " + freqRes + " Hz");
          statusLine.setText("Status: sample size changed to " + doubleBufferSize);
        } catch(NumberFormatException e) {
          statusLine.setText("Status: sample size had incorrect number format");
          sampleSizeField.setText("" + doubleBufferSize);
        }
      }
      repaint();
    }


    // While frozen the thread skips reading but keeps analysing the same tempBuffer, so changes to
    // f1, f2, nf and the checkboxes still redraw the held data.
    if (evt.getSource() == freezeButton) {
      try {
        if (frozen) {
          frozen = false;
          freezeButton.setLabel("freeze");
          statusLine.setText("Status: capturing sound");
          storeButton.setLabel("");
        } else{
          frozen = true;
          freezeButton.setLabel(" run ");
          statusLine.setText("Status: displaying captured data-set");
          storeButton.setLabel("store");
        }
        // Writing the fields back throws away any typed text that was not confirmed with Enter.
        f1Field.setText(""+f1);
        nfField.setText(""+nf);
        f2Field.setText(""+f2);
        repaint();
      } catch(NumberFormatException e) {
        System.exit(0);
      }
    }

    // Only the flag is set here; the thread writes the file after its next transform, so the file
    // holds the spectrum being shown.
    if (evt.getSource() == storeButton) {
      if(frozen ) {
        try {
          storeFlag = true;
        } catch(Exception e) {
          statusLine.setText("Status: ERROR");
          System.exit(0);
        }
      }
    }

    if (evt.getSource() == infoButton) {
      try {
        showInfo();
        repaint();
      } catch(Exception e) {
        statusLine.setText("Status: ERROR");
        System.exit(0);
      }
    }
  }//actionPerformed


  /**
   * Opens a separate frame with read-only help text; closing it disposes only that frame, not the
   * analyzer. pack sizes the frame after the text area has been added.
   */
  private void showInfo() {
    String newline = System.getProperty("line.separator");
    Frame infoFrame = new Frame("informations");
    infoFrame.addWindowListener(
      new WindowAdapter(){
       public void windowClosing(WindowEvent we) {
         we.getWindow().dispose();
       }
      }
    );
    infoFrame.setVisible(true);
  
    TextArea textArea = new TextArea(60,100);
    textArea.setEditable(false);
  
    textArea.append("SpectrumAnalyzer" + newline);
    textArea.append(" " + newline);
    textArea.append("Takes the signal from the microphone and calculates its frequency content with a Fourier-transform." + newline);
    textArea.append(" " + newline);
    textArea.append("top window: microphone-signal (soundcard) multiplied by filter-function (scaled to fit in window)" + newline);
    textArea.append("below: calculated amplitude versus frequency (discrete Fourier transform; scaled to fit in window)" + newline);
    textArea.append(" " + newline);
    textArea.append("f1: lower end of frequency-band (inclusive)" + newline);
    textArea.append("f2: upper end of frequency-band (exclusive)" + newline);
    textArea.append("nf: number of calculated amplitudes in frequency-band" + newline); 
    textArea.append("    (type <enter> or <return> after entering a new number!)" + newline);
    textArea.append(" " + newline);
    textArea.append("zero-checkbox: arithmetic mean of sampled values is set to zero" + newline); 
    textArea.append(" " + newline);
    textArea.append("filter-buttons:" + newline);
    textArea.append("       rectangular: filter-function = 1 (no filter)" + newline);
    textArea.append("       von Hann: filter function = 0.5 - 0.5*cos(...), suppresses side lobes" + newline);
    textArea.append(" " + newline);
    textArea.append("amplitude-buttons:" + newline);
    textArea.append("       lin: amplitude-spectrum, linear scaling, maximum = 100 percent, minimum = 0" + newline);
    textArea.append("       log: power-spectrum, logarithmic scaling, maximum = 0.0 decibel, minimum = -100 dB" + newline);
    textArea.append(" " + newline);
    textArea.append("peak-frequency: where the maximum in the spectrum is" + newline);
    textArea.append(" " + newline);
    textArea.append("cursor appears after a mouse-click into spectrum-display" + newline);
    textArea.append("       arrow left-key shifts cursor to the left, all other keys to the right" + newline);
    textArea.append(" " + newline);
    textArea.append("sampling rate: collected points per second in the sample" + newline);
    textArea.append(" " + newline);
    textArea.append("sample size: number of points collected per sample" + newline);
    textArea.append("           (temporal size:   sample size / sampling rate)" + newline);    
    textArea.append(" " + newline);
    textArea.append("frequency-resolution: 1/temporal size of sample" + newline);
    textArea.append(" " + newline);
    textArea.append("freeze-button: stops taking new data from microphone" + newline); 
    textArea.append(" " + newline);
    textArea.append("store-button: saves frequencies and (linear) amplitudes as Freq-Ampl-XXXXX.txt" + newline); 
    textArea.append("   (rename the file, it is in the same directory as the application)" + newline);
    textArea.append(" " + newline);
    textArea.append("status-line: displays messages to the user" + newline);
    textArea.append(" " + newline);
    textArea.append(" " + newline);
    textArea.append("known problems:" + newline);
    textArea.append("nonsense-values are not prohibited, i.e. f2 < f1 or f2 > sample rate/2," + newline);  
    textArea.append("     only values that lead to a crash are excluded. " + newline);
    textArea.append("cursor reacts to arrow left/right key only after an appropriate mouse-click." + newline); 
    textArea.append(" " + newline);
    textArea.append("copyright: Alex Sample, November 2011" + newline);
    textArea.append("SpectrumAnalyzer may be used free of charge for educational and other non-commercial purposes." + newline);
    textArea.append("Use at your own risk, any liability is excluded." + newline);
    textArea.append(" " + newline);
    infoFrame.add(textArea, BorderLayout.CENTER);
    infoFrame.pack();
  }//showInfo


  /**
   * Returns the description that an applet host shows when asked for applet information.
   */
  public String getAppletInfo() {
    return("Title:SpectrumAnalyzer   \n" + "Author: Alex Sample  \n" + 
      "Detects microphone signal and displays its Fourier spectrum. \n" + 
      "Nov. 2nd, 2011 ");
  }


  public void mouseEntered(MouseEvent e) {    //does nothing
  }


  public void mouseExited(MouseEvent e) {     //does nothing
  }


  public void mouseClicked(MouseEvent e) {    //does nothing
  }


  /**
   * Only presses inside the spectrum window place the cursor; presses elsewhere leave it
   * unchanged.
   */
  public void mousePressed(MouseEvent e ) {
    int mouseX =e.getX();
    int mouseY =e.getY();
    if ((ny0Freq <= mouseY) && (mouseY < ny0Freq + nyFreq) &&
        (nx0<=mouseX) && (mouseX<nx0+nx)) {
      // The product is long and the division integral before rounding, e.g. a press at x = 510
      // with nf 1000 gives (500*1000)/1000 = bin 500, which is 2000 Hz with the default band.
      iCursor = Math.round(((mouseX - nx0)*nf)/nx);
      // The click gives the applet the keyboard focus, so that the keys reach keyPressed.
      requestFocus();
    }
  }//mousePressed


  public void mouseReleased(MouseEvent e) {   // does nothing
  }


  public void keyTyped(KeyEvent evt) {        // does nothing
  }


  /**
   * The left arrow decrements the cursor and every other key increments it, with no bounds check;
   * a cursor outside 0..nf-1 is hidden and reported as out of spectrum.
   */
  public void keyPressed(KeyEvent evt) { 
    int key = evt.getKeyCode();
    if (key == KeyEvent.VK_LEFT || key == KeyEvent.VK_KP_LEFT) {
      iCursor--;
    } else {                // all other keys
      iCursor++;
    }
    repaint();
  }//keyPressed


  public void keyReleased(KeyEvent evt){      // does nothing
  }


  /**
   * Opens and starts a capture line in the shared format, then starts the analysis thread; any
   * failure prints the exception and ends the program.
   */
  private void captureAudio() {
  // start capture of data from microphone and analysis of it
    try {
      audioFormat = new AudioFormat(sampleRate, 
                    sampleSizeInBits,
                    channels,
                    signed,
                    bigEndian);
      DataLine.Info dataLineInfo = 
          new DataLine.Info(
            TargetDataLine.class,
            audioFormat
          );
      targetDataLine = (TargetDataLine)AudioSystem.getLine(dataLineInfo);
      targetDataLine.open(audioFormat);
      targetDataLine.start();

      // The CaptureThread instance is used here as the Runnable for a new Thread.
      Thread captureThread = new Thread(new CaptureThread());
      captureThread.start();

    } catch (Exception e) {
      System.out.println(e);
      System.exit(0);
    }
  }//captureAudio


  /**
   * The fields are scratch values for one pass of the loop; the inputs, buffers and images it uses
   * are shared with the event handlers.
   */
  class CaptureThread extends Thread {

    int cnt;
    double omega;   // temporary variables for Fourier transform
    double dt, ySin, yCos, cosi, sinu, cosDt, sinDt, temp1, temp2;
    double micMean, micMax, micMin;     // microphone-values
    double ampMax, ampMin;              // amplitudes
    double ampScale;                    // temporary variable

    public void run() {

        try {
          while (true) {
            // Read once: a sample size entered during a pass takes effect with the next pass.
            int doubleBufferSize = SpectrumAnalyzer.this.doubleBufferSize;

//capture data from microphone
            if(!frozen) {
               // Blocks until 2*doubleBufferSize bytes have arrived, i.e. 0.2 s of sound by
               // default; while frozen the old bytes are decoded again.
               cnt = targetDataLine.read(tempBuffer,0,2*doubleBufferSize);
            }
            for (int i=0; i<doubleBufferSize; i++) {
              // Little-endian decode: the low byte is masked to 0..255 and the high byte keeps its
              // sign, e.g. bytes 0x34, 0x12 give 4660 and 0x00, 0xFF give -256.
              doubleBuffer[i]= ((tempBuffer[i+i+0]&0xff) | (tempBuffer[i+i+1]<<8));
            }

// subtract mean
            micMean = 0.;
            // Subtracting the mean removes the constant offset, which would otherwise dominate the
            // bin at 0 Hz.
            if (zeroBox.getState()) {
              for (int i=0; i<doubleBufferSize; i++) {
                micMean += doubleBuffer[i];
              }
              micMean  /=  doubleBufferSize;
              for (int i=0; i<doubleBufferSize; i++) {
                doubleBuffer[i] = doubleBuffer[i] - micMean;
              }
            }

// filter signal
            if (hannBox.getState()) {
              // Hann weights run from 0 at i = 0 up to 1 at the middle, e.g. with 8820 samples i =
              // 2205 is weighted 0.5.
              for (int i=0; i<doubleBufferSize; i++) {
                doubleBuffer[i] = doubleBuffer[i]* 
                  (0.5 - 0.5*Math.cos(2*Math.PI*i/doubleBufferSize));
              }
            }

// find minimum/maximum for displaying microphone-data in first window
            micMax = 1.0; micMin = -1.0;
            // Starting the range at -1..1 keeps micMax - micMin at least 2, so the scale below is
            // finite even for silence.
            for (int i=0; i<doubleBufferSize; i++) {
              if (doubleBuffer[i] > micMax) {
                micMax = doubleBuffer[i];
              }
              if (doubleBuffer[i] < micMin) {
                micMin = doubleBuffer[i];
              }
            }

// draw microphone-data into first window
            g1.setColor(Color.white);
            g1.fillRect(0,0,nx,nyMic );
            g1.setColor(Color.red);                     
            // temp1 is pixels per sample, 1000/8820 ≈ 0.113; temp2 maps micMin to the bottom (y =
            // 50) and micMax to the top (y = 0).
            temp1 = (double)nx/doubleBufferSize;
            temp2 = (double)nyMic/(micMax-micMin);
            for (int i=0; i<doubleBufferSize-1; i++) {
              g1.drawLine( (int)(temp1*i), (int)(nyMic - temp2*(doubleBuffer[i]-micMin)),
                     (int)(temp1*(i+1)), (int)(nyMic - temp2*(doubleBuffer[i+1] - micMin)));
            }

// calculate discrete Fourier transform in the desired frequency-range 
// (from f1 to f2 with nf samples in between)
            ampMax = 1.e-60;    // amplitude-maximum
            // ampMax starts just above zero so that the scaling below never divides by zero; if no
            // bin beats it, peakFreq keeps its previous value.
            ampMin = 0.1;       // amplitude-minimum

            dt = 1./sampleRate;     // sampling-time
            for (int i = 0; i < nf; i++) {
              // Angular frequency of bin i, e.g. i = 1 with the defaults is 4 Hz, so omega = 8π.
              omega = 2.*Math.PI*(f1 + (f2-f1)*i/nf);
              cosi=1.;  sinu = 0.;          // to track cos(omega*j*dt) and sin(omega*j*dt)
              // Rotating by omega*dt each sample replaces one cos and one sin call per sample with
              // four multiplications.
              cosDt = Math.cos(omega*dt);   // rotation per sample, w = exp(i * omega * dt)
              sinDt = Math.sin(omega*dt);
              ySin=0.; yCos=0.;

              // Accumulates yCos = Σ x_j cos(ω j dt) and ySin = Σ x_j sin(ω j dt) over the samples
              // of this pass.
              for (int j=0; j<doubleBufferSize; j++) {
                ySin += doubleBuffer[j] * sinu;
                yCos += doubleBuffer[j] * cosi;
                // The new sine goes into temp1 first, because both updates need the old cosi.
                temp1 = sinu*cosDt + cosi*sinDt; //imaginary part; w^(j+1) = (cosi + i*sinu)*(cosD + i*sinD)
                cosi   = cosi*cosDt - sinu*sinDt; //real part
                sinu   = temp1;
              }
              // The magnitude is not divided by the sample count; only ratios matter, since every
              // bin is divided by ampMax next.
              amplitude[i] = Math.sqrt(yCos*yCos + ySin*ySin);
              if (amplitude[i] > ampMax ) {
                ampMax = amplitude[i];
                peakFreq = (double)i/nf * (f2-f1)+f1;
              }
              if (amplitude[i] < ampMin) {
                ampMin = amplitude[i];
              }
            }
//scale amplitudes to one
            for (int i = 0; i < nf; i++) {
              // After this the largest bin is exactly 1 and every bin lies in 0..1.
              amplitude[i] = amplitude[i]/ampMax;
            }
            ampMin /= ampMax;

//save spectrum to a file if requested
            // The flag is cleared first, so that a store pressed while the file is written is kept.
            if(storeFlag) {
              storeFlag = false;
              // The file is written on this thread, so this pass ends only after the writing is
              // done.
              SaveAsTextFile();
            }

//peak-frequency to 3 decimals
            peakFreq=(double)Math.round(peakFreq*1000)/1000;
            // The label is updated from the capture thread rather than the event thread.
            peakFreqLabel.setText("peak-frequency: "+peakFreq+" Hz");

// draw amplitude-spectrum into second window
            g2.setColor(Color.white);
            g2.fillRect(0,0,nx,nyFreq);
            g2.setColor(Color.blue);

// show amplitudes normalized to one
            if (linBox.getState()) {
              // Linear mode maps 1 to y = 1 and 0 to y = 299, so the trace always fits inside the
              // 300 pixel window.
              ampScale = (nyFreq-2);
              for (int i = 0; i < nf-1; i++) {
                // Bin x positions use long division, e.g. i = 500 with nf 1000 gives x = 500.
                g2.drawLine( 
                  (int)(i*nx/nf),  
                  (int)(nyFreq-1 - ampScale*amplitude[i]),
                  (int)((i+1)*nx/nf), 
                  (int)(nyFreq-1 - ampScale*amplitude[i+1])
                );
              }
            }

// show log(amplitude)
           if (logBox.getState()) {
                // 20 / ln 10 ≈ 8.686, so ampScale * ln(a) is 20 * log10(a) dB; e.g. a = 0.1 gives
                // -20 dB.
                ampScale = 20./Math.log(10.);
                // A start of -10 means at least 10 dB of range is shown, and the scale below is
                // never divided by zero.
                ampMin = -10.;
                // With the mean removed and f1 = 0, the first bin is the DC term that was just
                // cancelled, so it is pinned at -100 dB instead of taking a log.
                if (zeroBox.getState() && f1 == 0) {
                  logAmpl[0] = -100.;
                } else {
                  // Zero, as in silence, is -100 dB like the bins below: its log is -infinity.
                  logAmpl[0] = amplitude[0] > 0 ? ampScale*Math.log(amplitude[0]) : -100.;
                  if ( logAmpl[0] < ampMin ) {
                    ampMin = logAmpl[0];
                  }
                }
                // ampMin ends up as the lowest dB value, always at or below -10, and sets the
                // bottom of the plot.
                for (int i=1; i<nf; i++) {
                  if (amplitude[i] > 0) {
                    logAmpl[i] = ampScale*Math.log(amplitude[i]);
                  } else {        
                    logAmpl[i] = - 100;
                  }
                  if (logAmpl[i]  < ampMin) {
                    ampMin = logAmpl[i];
                  }
                }

// draw power-spectrum into second window
                ampScale = (nyFreq-2)/ampMin;
                // ampScale is 298 / ampMin and so negative, which maps 0 dB to y = 0 and ampMin to
                // y = 298; e.g. with ampMin = -60, -30 dB lands at y = 149.
                for (int i = 0; i < nf-1; i++) {
                  g2.drawLine( 
                    (int)(i*nx/nf),  
                    (int)(ampScale*logAmpl[i]),
                    (int)((i+1)*nx/nf), 
                    (int)(ampScale*logAmpl[i+1])
                  );
               }
            }

            // Read once: the keys may move the cursor between the check and the use below.
            int iCursor = SpectrumAnalyzer.this.iCursor;
            if ((0<=iCursor) && (iCursor <nf)) {
              // Same bin-to-frequency formula as the transform, rounded to 2 decimals.
              temp1 = iCursor*(f2-f1)/nf + f1;
              temp1 =(double)Math.round(temp1*100)/100;  // 2 decimals
              if (linBox.getState())  {
                temp2 = amplitude[iCursor];
                // The fraction times 100000, rounded and divided by 1000, is a percentage with 3
                // decimals, e.g. 0.123456 becomes 12.346 %.
                temp2 =(double)Math.round(temp2*100000)/1000;//0.1*0.01 in percent
                cursorLabel.setText("cursor: "+temp1+" Hz,  "+temp2+" %");
              } else {
                temp2 = logAmpl[iCursor];
                // Decibels rounded to 5 decimals.
                temp2 =(double)Math.round(temp2*100000)/100000;
                cursorLabel.setText("cursor: "+temp1+" Hz,  "+temp2+" dB");
              }
            } else {
              cursorLabel.setText("cursor: out of spectrum, click / press arrows");
            }
            repaint();  
            // About 20 ms pause per pass on top of the blocking read; any exception in the loop
            // prints it and ends the program.
            sleep(20);//milliseconds
          }//endless loop

        } catch (Exception e) {
            System.out.println(e);
            System.exit(0);
        }

    }//run
  }//CaptureThread

  /**
   * Writes a tab-separated header, then one line per bin with its frequency and normalized linear
   * amplitude, to a file in the working directory whose name carries the current time in
   * milliseconds; an I/O failure ends the program.
   */
  public void SaveAsTextFile() {
    String newline = System.getProperty("line.separator");
    try {
      BufferedWriter out = new BufferedWriter(new FileWriter("Freq-Ampl-"+ System.currentTimeMillis() +".txt"));
      out.write("frequency (Hz) " + "\tamplitude" + newline );
      for (int i=0; i<nf; i++) {
        // Same frequency formula as the transform, so each line matches the bin plotted at that x
        // position.
        out.write("" + ((1.*i)*(f2-f1)/nf+f1) + "\t" + amplitude[i] + newline);
      }
      out.close();
    } catch (IOException e) {
      System.out.println(e);
      System.exit(0);
    }
  }
}//spectrumAnalyzer
