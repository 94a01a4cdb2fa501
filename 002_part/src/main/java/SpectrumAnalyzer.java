/*
 * An AWT applet, which can also run in its own window, that reads 16-bit mono audio from the
 * default capture line and draws the waveform. It computes the amplitude at nf evenly spaced
 * frequencies from f1 (inclusive) to f2 (exclusive) by direct summation and draws them on a linear
 * or decibel scale. init builds the controls and three off-screen images. start opens the line
 * once and launches a background loop that, on each pass, reads, removes the mean, windows, draws,
 * transforms, normalises, optionally saves, draws the spectrum, labels the cursor and repaints.
 * Event handlers on the AWT thread change shared fields (f1, f2, nf, doubleBufferSize, frozen,
 * storeFlag, iCursor) that the loop reads on its next pass, and paint only copies the images to
 * the screen.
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

public class SpectrumAnalyzer extends Applet implements ActionListener, KeyListener, MouseListener{

/**
 * Follows the applet life cycle by hand: init runs before the frame is shown and start runs after
 * it. Closing the window ends the whole JVM.
 */
public static void main(String[] args){
   SpectrumAnalyzer myApplet = new SpectrumAnalyzer();
   Frame myFrame = new Frame("Spectrum Analyzer  -- by Alex Sample");
   myApplet.init();
   myFrame.add( myApplet, BorderLayout.CENTER);
   myFrame.setSize(1020,600);

   myFrame.setVisible(true);
   myFrame.addWindowListener(new WindowAdapter(){
      public void windowClosing(WindowEvent we){
         System.exit(0);
      }
   });
   myApplet.start();
}

/**
 * Pixel layout: the waveform image is drawn at (nx0, ny0Mic), nx wide and nyMic tall. The spectrum
 * image sits 10 px below it, at ny0Freq = 70, and is nyFreq tall.
 */
int nx0 =   10;
int nx  = 1000;
int ny0Mic =   10;
int nyMic  =   50;
int ny0Freq = ny0Mic + nyMic + 10;
int nyFreq =  300;
/**
 * Spectrum bin under the cursor. The value -1 means no cursor, and both paint and the capture loop
 * act on it only while 0 <= iCursor < nf.
 */
int iCursor = -1;

      double	 f1 =        0    ;    //   initial lower frequency in Hz
      double	 f2 =     4000    ;    //   initial upper frequency in Hz

      long    nf =     1000    ;       //   number of points created between f1 and f2,
                      //   f1 included, f2 excluded

boolean frozen  = false;
/**
 * Set by the store button on the event thread and consumed by the capture thread. frozen, above,
 * makes that thread reuse the bytes already in tempBuffer instead of reading new ones.
 */
boolean storeFlag = false;

Label  titleLabel;
Label  f1Label;
TextField  f1Field;

Label   nfLabel;
TextField   nfField;

Label  f2Label;
TextField  f2Field;

Label statusLine;
Button freezeButton;
Button storeButton;
Button infoButton;
Label  zeroLabel;
Checkbox  zeroBox;

Label filterLabel;
CheckboxGroup filterGroup;
Checkbox rectBox;
Checkbox hannBox;

Label  ampScalingLabel;
CheckboxGroup  ampScalingGroup;
Checkbox  linBox;
Checkbox  logBox;

Label  peakFreqLabel;
double peakFreq;

Label  cursorLabel;

Label  samplingRateLabel;

Label  sampleSizeLabel;
TextField sampleSizeField;

Label  sampleTimeLabel;

Label  freqResLabel;
double freqRes;

/**
 * BuffImage1 holds the waveform, BuffImage2 the spectrum, and BuffImage3 a one-pixel-wide stripe
 * used as the cursor. Their Graphics objects are created once and drawn on by the capture thread.
 */
BufferedImage BuffImage1 = new BufferedImage(nx, nyMic, BufferedImage.TYPE_INT_RGB);
Graphics g1 = BuffImage1.createGraphics();

BufferedImage BuffImage2 = new BufferedImage(nx, nyFreq, BufferedImage.TYPE_INT_RGB);
Graphics g2 = BuffImage2.createGraphics();

BufferedImage BuffImage3 = new BufferedImage(1, nyFreq, BufferedImage.TYPE_INT_RGB);
Graphics g3 = BuffImage3.createGraphics();


// **************** init **************

public void init(){
   // With no layout manager, every control is placed by setBounds. yText moves down 30 px per row,
   // starting at nyMic + nyFreq + 30 = 380, just below the spectrum image.
   setLayout(null);
   int yText = nyMic + nyFreq + 30;
   int xText = nx0;

   f1Label = new Label("f1 (Hz):");
   f1Label.setBounds(xText, yText,60, 20);
   add(f1Label);

   f1Field = new TextField(""+f1);
   f1Field.setBounds(xText+60,yText,100, 20);
   add(f1Field);
   f1Field.addActionListener(this);

   xText = xText+400;
   nfLabel = new Label("nf = ");
   nfLabel.setBounds(xText, yText,40, 20);
   add(nfLabel);

   xText = xText+40;
   nfField = new TextField(""+nf);
   nfField.setBounds(xText,yText,60,20);
   add(nfField);
   nfField.addActionListener(this);

   // The f2 controls start at nx - 200 = 800, so they end near the right edge of the spectrum.
   xText = nx - 200;
   f2Label = new Label("f2 (Hz):");
   f2Label.setBounds(xText, yText,60, 20);
   add(f2Label);

   f2Field = new TextField(""+f2);
   f2Field.setBounds(xText+60,yText,100,20);
   add(f2Field);
   f2Field.addActionListener(this);

//***********************************************

    yText = yText+30;
    xText = nx0;
    // On by default. The capture loop reads its state on every pass, so toggling it takes effect
    // without pressing Enter.
    zeroBox = new Checkbox("zero",true);
    zeroBox.setBounds(xText, yText, 70, 20);
    add(zeroBox);

     xText = xText + 80;
     filterLabel = new Label("     filter:");
     filterLabel.setBounds(xText, yText, 60, 20);
     add(filterLabel);

    filterGroup = new CheckboxGroup();
    xText = xText + 70;
    // rect and Hann share a CheckboxGroup, so only one of them is checked at a time. The loop
    // tests only hannBox, so rect means the samples are used unweighted.
    rectBox = new Checkbox("rect", filterGroup, true);
    rectBox.setBounds(xText, yText, 50, 20);
    add(rectBox);

    xText = xText + 60;
    hannBox = new Checkbox("Hann", filterGroup, false);
    hannBox.setBounds(xText, yText, 60, 20);
    add(hannBox);


     xText = xText + 100;
     ampScalingLabel = new Label("   amplitude:");
     ampScalingLabel.setBounds(xText, yText, 90, 20);
     add(ampScalingLabel);

    xText = xText + 100;
    ampScalingGroup = new CheckboxGroup();
    // lin and log share a group. The capture loop picks the spectrum scale by testing each box in
    // turn.
    linBox = new Checkbox("lin", ampScalingGroup, true);
    linBox.setBounds(xText, yText, 50, 20);
    add(linBox);

    xText = xText + 60;
    logBox = new Checkbox("log", ampScalingGroup, false);
    logBox.setBounds(xText, yText, 50, 20);
    add(logBox);
//****************************************************

    yText = yText+30;
    xText = nx0;
     peakFreq = 0.0;
    peakFreqLabel = new Label("peak-frequency: " + peakFreq + " Hz");
    peakFreqLabel.setBounds(xText,yText,200,20);
    add(peakFreqLabel);

     xText = xText + 210;
     cursorLabel = new Label("cursor: out of spectrum");
     cursorLabel.setBounds(xText, yText, 500, 20);
     add(cursorLabel);

//****************************************************

     yText = yText+30;
     xText = nx0;
      // sampleRate and doubleBufferSize are declared further down, but all field initialisers run
      // during construction, before init is called. They therefore already hold 44100 and 8820
      // here.
      samplingRateLabel = new Label("sampling rate: " + sampleRate + " Hz");
      samplingRateLabel.setBounds(xText,yText,200,20);
      add(samplingRateLabel);

    xText = xText+210;
    sampleSizeLabel = new Label("sample size: ");
    sampleSizeLabel.setBounds(xText,yText,90, 20);
    add(sampleSizeLabel);

    xText = xText + 90;
    sampleSizeField = new TextField("" + doubleBufferSize);
    sampleSizeField.setBounds(xText, yText, 80, 20);
    add(sampleSizeField);
    sampleSizeField.addActionListener(this);

    xText = xText + 80;
    // This is int divided by float, so it yields fractional seconds: 8820 / 44100 = 0.2 s.
    sampleTimeLabel = new Label(" points (" +doubleBufferSize/sampleRate + " s)");
    sampleTimeLabel.setBounds(xText, yText, 150,20);
    add(sampleTimeLabel);

    xText = xText +170;
    // The resolution is sampleRate / size, rounded to three decimals: 44100 / 8820 = 5.0 Hz.
    freqRes = Math.round( (double)sampleRate/doubleBufferSize * 1000)/1000.0;
    freqResLabel = new Label("frequency-resolution: "+ freqRes + " Hz");
    freqResLabel.setBounds(xText,yText,200,20);
    add(freqResLabel);


//****************************************************

     yText = yText+30;
     xText = nx0;
     freezeButton = new Button("freeze");
     freezeButton.setBounds(xText, yText, 70, 40);
     add(freezeButton);
     freezeButton.addActionListener(this);

    xText = xText+80;
    // The store button starts with an empty label. The freeze toggle labels it "store" only while
    // frozen, and actionPerformed ignores it otherwise.
    storeButton = new Button("");
   storeButton.setBounds(xText, yText, 70, 40);
   add(storeButton);
   storeButton.addActionListener(this);

     xText = xText+80;
     infoButton = new Button("info");
   infoButton.setBounds(xText, yText, 70, 40);
   add(infoButton);
   infoButton.addActionListener(this);

     xText = xText+80;
     statusLine = new Label("Status: Capturing sound");
     statusLine.setBounds(xText,yText+10,500,20);
     add(statusLine);

//****************************************************

addKeyListener(this);
// Keys reach keyPressed only after the applet has the focus, which mousePressed requests on a
// click in the spectrum.
addMouseListener(this);

//**  images  **********************

g1.setColor(Color.red);
// These placeholder images are shown until the first pass of the capture loop overwrites them.
g1.fillRect(0, 0, nx, nyMic);

g1.setColor(Color.green);
g1.drawString("Microphone,  initialializing", 20, 20);

g2.setColor(Color.blue);
g2.fillRect(0, 0, nx, nyFreq);

g2.setColor(Color.yellow);
g2.drawString("Spectrum, initializing", 20,20);

g3.setColor(Color.green);
// The cursor stripe is filled green once and never redrawn; paint only moves it.
g3.fillRect(0,0, 1, nyFreq);
}

//**********************************

public void start(){
   // An applet host calls start again when the page is shown again; the first capture goes on.
   if(targetDataLine == null){ captureAudio(); }
}

/**
 * Copies the two images to the screen and adds the cursor stripe at x = nx0 + iCursor*nx/nf. For
 * example, iCursor = 250 with nf = 1000 and nx = 1000 gives x = 260.
 */
public void paint(Graphics g){
   g.drawImage(BuffImage1, nx0, ny0Mic, null);
   g.drawImage(BuffImage2, nx0, ny0Freq, null);
   if(iCursor >= 0 && iCursor < nf){
      g.drawImage(BuffImage3, (int)(nx0+iCursor*nx/nf), ny0Freq, null);
   }
}

//**********************************

public void actionPerformed(ActionEvent evt){
   if(evt.getSource() == f1Field){
      try{
         f1 = Double.parseDouble(f1Field.getText());
         f1Field.setText("" + f1);
         statusLine.setText("Status: f1 changed to " + f1 + " Hz");
      }catch(NumberFormatException e){
         statusLine.setText("Status: f1 had incorrect number format");
         f1Field.setText("" + f1);
      }
      repaint();
   }

   if(evt.getSource() == nfField){
      try{
         // The text is parsed as a double and then truncated, so "1e3" gives 1000 and "12.7" gives
         // 12. The result is clamped to [2, maxIndex]; the upper bound is the length of amplitude
         // and logAmpl.
         nf = (long)Double.parseDouble(nfField.getText());
         if(nf > maxIndex){ nf = maxIndex; }
         if(nf < 2){ nf = 2; }
         nfField.setText("" + nf);
         statusLine.setText("Status: nf changed to " + nf);
      }catch(NumberFormatException e){
         statusLine.setText("Status: nf had incorrect number format");
         nfField.setText("" + nf);
      }
      repaint();
   }

   if(evt.getSource() == f2Field){
      try{
         f2 = Double.parseDouble(f2Field.getText());
         f2Field.setText("" + f2);
         statusLine.setText("Status: f2 changed to " + f2 + " Hz");
      }catch(NumberFormatException e){
         statusLine.setText("Status: f2 has incorrect number format");
         f2Field.setText("" + f2);
      }
      repaint();
   }

   if(evt.getSource() == sampleSizeField){
      // While frozen, the loop rebuilds its samples from the bytes already in tempBuffer without
      // reading. A different size would therefore take in bytes that do not belong to the frozen
      // capture.
      if(frozen){
         sampleSizeField.setText("" + doubleBufferSize);
         statusLine.setText("Status: sample size constant while frozen");
      }else{
         try{
             // The size is clamped to [2, maxIndex], so reading 2*size bytes stays inside
             // tempBuffer. For example, entering 44100 gives 1.0 s and a 1.0 Hz resolution.
             doubleBufferSize = (int)Double.parseDouble(sampleSizeField.getText());
             if(doubleBufferSize > maxIndex){ doubleBufferSize = maxIndex; }
             if(doubleBufferSize < 2){ doubleBufferSize = 2; }
             sampleSizeField.setText("" + doubleBufferSize);
              sampleTimeLabel.setText(" points (" +doubleBufferSize/sampleRate + " s)");
              freqRes = Math.round((double)sampleRate/doubleBufferSize * 1000)/1000.0;
              freqResLabel.setText("frequency-resolution: "+ freqRes + " Hz");
             statusLine.setText("Status: sample size changed to " + doubleBufferSize);
         }catch(NumberFormatException e){
            statusLine.setText("Status: sample size had incorrect number format");
            sampleSizeField.setText("" + doubleBufferSize);
         }
      }
      repaint();
   }

   // The capture loop checks frozen at the top of each pass. Rewriting the three fields discards
   // any edits that were not confirmed with Enter.
   if(evt.getSource() == freezeButton){
      try{
         if(frozen){
            frozen = false;
            freezeButton.setLabel("freeze");
            statusLine.setText("Status: capturing sound");
            storeButton.setLabel("");
         }else{
            frozen = true;
            freezeButton.setLabel(" run ");
            statusLine.setText("Status: displaying captured data-set");
            storeButton.setLabel("store");
         }

         f1Field.setText("" + f1);
         nfField.setText("" + nf);
         f2Field.setText("" + f2);
         repaint();
      }catch(NumberFormatException e){
         System.exit(0);
      }
   }

   // This only raises the flag. The capture thread writes the file on its next pass, using the
   // frozen data.
   if(evt.getSource() == storeButton && frozen){
      try{
         storeFlag = true;
      }catch(Exception e){
         statusLine.setText("Status: ERROR");
         System.exit(0);
      }
   }

   if(evt.getSource() == infoButton){
      try{
         showInfo();
         repaint();
      }catch(Exception e){
         statusLine.setText("Status: ERROR");
         System.exit(0);
      }
   }
}

//**********************************

private void showInfo(){
   // Opens a separate frame with fixed help text. Closing it disposes only that frame, while
   // capture goes on. pack, called after the text is added, sizes the frame to the TextArea's
   // 60-row by 100-column preferred size.
   String newline = System.getProperty("line.separator");
   Frame infoFrame = new Frame("informations");
   infoFrame.addWindowListener(new WindowAdapter(){
      public void windowClosing(WindowEvent we){
         we.getWindow().dispose();
      }
   });
   infoFrame.setVisible(true);
   TextArea textArea = new TextArea(60, 100);
   textArea.setEditable(false);
   textArea.append("SpectrumAnalyzer" + newline);
   textArea.append(" " + newline);
   textArea.append("Takes the signal from the microphone and calculates its frequency content with a Fourier-transform."+newline);
   textArea.append(" " + newline);
   textArea.append("top window: microphone-signal (soundcard) multiplied by filter-function (scaled to fit in window)"+newline);
   textArea.append("below: calculated amplitude versus frequency (discrete Fourier transform; scaled to fit in window)"+newline);
   textArea.append(" "+newline);
   textArea.append("f1: lower end of frequency-band (inclusive)"+newline);
   textArea.append("f2: upper end of frequency-band (exclusive)"+newline);
   textArea.append("nf: number of calculated amplitudes in frequency-band"+newline);
   textArea.append("    (type <enter> or <return> after entering a new number!)"+newline);
   textArea.append(" " + newline);
   textArea.append("zero-checkbox: arithmetic mean of sampled values is set to zero"+newline);
   textArea.append(" " + newline);
   textArea.append("filter-buttons:"+newline);
   textArea.append("       rectangular: filter-function = 1 (no filter)"+newline);
   textArea.append("       von Hann: filter function = 0.5 - 0.5*cos(...), suppresses side lobes"+newline);
   textArea.append(" " + newline);
   textArea.append("amplitude-buttons:"+newline);
   textArea.append("       lin: amplitude-spectrum, linear scaling, maximum = 100 percent, minimum = 0"+newline);
   textArea.append("       log: power-spectrum, logarithmic scaling, maximum = 0.0 decibel, minimum = -100 dB"+newline);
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
   textArea.append("store-button: saves frequencies and (linear) amplitudes as Freq-Ampl-XXXXX.txt"+newline);
   textArea.append("   (rename the file, it is in the same directory as the application)"+newline);
   textArea.append(" " + newline);
   textArea.append("status-line: displays messages to the user" + newline);
   textArea.append(" " + newline);
   textArea.append(" " + newline);
   textArea.append("known problems:"+newline);
   textArea.append("nonsense-values are not prohibited, i.e. f2 < f1 or f2 > sample rate/2,"+newline);
   textArea.append("     only values that lead to a crash are excluded. "+newline);
   textArea.append("cursor reacts to arrow left/right key only after an appropriate mouse-click." + newline);
   textArea.append(" " + newline);
   textArea.append("copyright: Alex Sample, May 2011" + newline);
   textArea.append("SpectrumAnalyzer may be used free of charge for educational and other non-commercial purposes."+newline);
   textArea.append("Use at your own risk, any liability is excluded." + newline);
   textArea.append(" " + newline);

   infoFrame.add(textArea, BorderLayout.CENTER);
   infoFrame.pack();
}

//*************************************

public String getAppletInfo( ) {
  // Returns a fixed description to an applet host that asks for one. The standalone main method
  // does not use it.
  return "Title:SpectrumAnalyzer   \nAuthor: Alex Sample  \n"
  	+ "Detects microphone signal and displays its Fourier spectrum. \nMay 17th, 2011 ";
}

//*************************************
//  MouseListener methods

public void mouseEntered(MouseEvent e){}
public void mouseExited(MouseEvent e){}
public void mouseClicked(MouseEvent e){}
/**
 * Only presses inside the spectrum rectangle move the cursor. The x offset maps to a bin by
 * integer division: a press at x = 510 with nf = 500 and nx = 1000 gives (500*500)/1000 = 250.
 */
public void mousePressed(MouseEvent e){
   int mouseX = e.getX();
   int mouseY = e.getY();
   if(mouseY >= ny0Freq && mouseY < ny0Freq+nyFreq &&  mouseX >= nx0 && mouseX < nx0+nx){
      iCursor = Math.round((mouseX-nx0)*nf/nx);
      // The click gives the applet the keyboard focus, so that the keys reach keyPressed.
      requestFocus();
   }
}
public void mouseReleased(MouseEvent e){}

// *******************************
//  keyListener methods

public void keyTyped(KeyEvent evt){
}

/**
 * The left arrow keys step the cursor down one bin, and any other key steps it up. The cursor may
 * leave 0..nf-1, which shows "out of spectrum", and it can be stepped back in.
 */
public void keyPressed(KeyEvent evt){
    int key = evt.getKeyCode();
    if(key == KeyEvent.VK_LEFT || key == KeyEvent.VK_KP_LEFT){
      iCursor=iCursor-1;
   }else{
    iCursor=iCursor+1;
   }
   repaint();
}

public void keyReleased(KeyEvent evt){
}

//************* sound collecting *********************

float sampleRate = 44100;
/**
 * The capture format is 44100 Hz, 16 bit, mono, signed and little-endian. The loop therefore puts
 * each sample together from two bytes, low byte first.
 */
int sampleSizeInBits = 16;
int channels = 1;
boolean signed = true;
boolean bigEndian = false;
AudioFormat audioFormat;
TargetDataLine targetDataLine;

/**
 * maxIndex is 441000 samples, or 10 s, and caps both nf and the sample size. tempBuffer holds two
 * bytes per sample, and the default doubleBufferSize is 8820 samples, or 0.2 s.
 */
int maxIndex = Math.round(sampleRate*10f);
int doubleBufferSize = Math.round(0.2f*sampleRate);
byte  tempBuffer[] = new byte[2*maxIndex];
double doubleBuffer[] = new double[maxIndex];

double amplitude [] = new double[maxIndex];
double logAmpl[] = new double[maxIndex];

/**
 * The line is opened and started before the thread begins, so the first read has data flowing. Any
 * failure, for example no capture device, prints the exception and ends the program.
 */
private void captureAudio(){
   try{
      audioFormat = new AudioFormat(sampleRate, sampleSizeInBits,
                                    channels, signed,	bigEndian);
      DataLine.Info dataLineInfo = new DataLine.Info(TargetDataLine.class,
                                                     audioFormat);
      targetDataLine = (TargetDataLine)AudioSystem.getLine(dataLineInfo);
      targetDataLine.open(audioFormat);
      targetDataLine.start();

      // CaptureThread extends Thread but is passed as a Runnable, so the new outer Thread runs its
      // run method.
      Thread captureThread = new Thread(new CaptureThread());
      captureThread.start();
   }catch (Exception e){
      System.out.println(e);
      System.exit(0);
   }
}// end captureAudio method

//*********************************

class CaptureThread extends Thread{
   int cnt;
   /**
    * Scratch state for the transform: omega is the bin's angular frequency, and cosi and sinu hold
    * cos and sin of omega*t, advanced by cosDt and sinDt per sample.
    */
   double omega;
   double dt;
   double ySin;
   double yCos;
   double cosi;
   double sinu;
   double cosDt;
   double sinDt;
   double temp1,temp2;
   double micMean, micMax, micMin, ampMax, ampMin, ampScale;

  /**
   * Runs until the process ends. Any exception in a pass prints it and exits the program.
   */
  public void run(){
     try{
        while (true){
              // Read once: a sample size entered during a pass takes effect with the next pass.
              int doubleBufferSize = SpectrumAnalyzer.this.doubleBufferSize;

              if(! frozen){          //  takes new data from microphone
                 // TargetDataLine.read blocks until the requested bytes are captured, so each pass
                 // takes at least size/sampleRate seconds, 0.2 s by default.
                 cnt = targetDataLine.read(tempBuffer, 0, 2*doubleBufferSize);
               }

            // doubleBuffer is rebuilt from the raw bytes on every pass, so mean removal and
            // windowing are never applied twice, even while frozen. The low byte is masked to
            // unsigned and the high byte keeps its sign: bytes 0x34, 0x12 give 4660, and bytes
            // 0x00, 0xFF give -256.
            for(int i = 0; i < doubleBufferSize; i++){
                 doubleBuffer[i] =
                    (tempBuffer[i+i+0] & 0xFF) | (tempBuffer[i+i+1] << 8);
                 }

            // *****  zero  ******************************
            micMean = 0;
            // Without mean removal, a constant offset in the input would show up as a large
            // amplitude near 0 Hz.
            if(zeroBox.getState()){
               for(int i = 0; i < doubleBufferSize; i++){
                  micMean = micMean + doubleBuffer[i];
                }
               micMean = micMean /doubleBufferSize;
               for(int i = 0; i < doubleBufferSize; i++){
                  doubleBuffer[i] = doubleBuffer[i] - micMean;
               }
            }

              //  ***********  filter ***************************

            if(hannBox.getState()){       //  von Hann filter function
               // The Hann weight 0.5 - 0.5cos(2πi/N) is 0 at i = 0 and 1 at i = N/2. It is applied
               // after the mean is removed.
               for(int i = 0; i < doubleBufferSize; i++){
                      doubleBuffer[i] =
                   doubleBuffer[i]*(0.5-0.5*Math.cos(2*Math.PI*i/doubleBufferSize));
                      }
            }

            // *****  microphone signal  *****************************
            micMax = 1;   micMin = -1;
            // Starting at +1 and -1 keeps micMax - micMin at 2 or more, so the scale below never
            // divides by zero, even for silence.
            for(int i = 0; i < doubleBufferSize; i++){
              if (doubleBuffer[i] > micMax){ micMax = doubleBuffer[i]; }
              if (doubleBuffer[i] < micMin){ micMin = doubleBuffer[i]; }
           }

            g1.setColor(Color.white);
            g1.fillRect(0, 0, nx, nyMic);

            g1.setColor(Color.red);
            // temp1 maps sample index to pixel x. temp2 maps values so that micMin lands on row
            // nyMic (the bottom) and micMax on row 0.
            temp1 = (double)nx/doubleBufferSize;
            temp2 = (double)nyMic/(micMax - micMin);

                for(int i = 0; i < doubleBufferSize-1; i++){
                   g1.drawLine(
                              (int)(temp1*i),
                            (int)(nyMic - temp2*(doubleBuffer[i] - micMin)),
                              (int)(temp1*(i+1)),
                            (int)(nyMic - temp2*(doubleBuffer[i+1] - micMin))
                             );
                     }
            // *****  Fourier transform **************************************
            ampMax = 1e-60; ampMin = 0.1;
            // Bin i has frequency f1 + (f2 - f1)*i/nf. With 0, 4000 and 1000, bins are 4 Hz apart
            // and bin 250 is 1000 Hz.
            dt = 1.0/sampleRate;
            for(int i = 0; i < nf; i++){
               omega = 2*Math.PI*(f1 + (f2 - f1)*i/nf);
               ySin = 0;   yCos = 0;
               cosi = 1;   sinu = 0;
               // cos and sin are evaluated once per bin. The inner loop then rotates (cosi, sinu)
               // by omega*dt using the angle-addition formulas, and temp1 keeps the new sine so
               // that the cosine update still uses the old one.
               cosDt = Math.cos(omega*dt);
               sinDt = Math.sin(omega*dt);
               for(int j = 0; j < doubleBufferSize; j++){
                  ySin = ySin + doubleBuffer[j]*sinu;
                  yCos = yCos + doubleBuffer[j]*cosi;

                  temp1 = sinu*cosDt+ cosi*sinDt;
                  cosi =  cosi*cosDt- sinu*sinDt;
                    sinu = temp1;
                }
                // ampMax starts at 1e-60, so the normalisation below never divides by zero, even
                // when every amplitude is 0. peakFreq changes only on a strictly larger value, so
                // ties keep the lowest frequency.
                amplitude[i] = Math.sqrt(yCos*yCos + ySin*ySin);
                if (amplitude[i] > ampMax){
                  ampMax = amplitude[i];
                peakFreq = (double)i/nf*(f2 - f1) + f1;
               }
               if (amplitude[i] < ampMin){
                  ampMin = amplitude[i];
              }
            }

            // After this step the largest amplitude is exactly 1 and the others are fractions of
            // it.
            for(int i = 0; i < nf; i++){
              amplitude[i] = amplitude[i]/ampMax;
            }
            ampMin = ampMin/ampMax;

            // The file is written here, on the capture thread, after normalisation. Saved
            // amplitudes are therefore relative to the peak, from 0 to 1.
            // The flag is cleared first, so that a store pressed while the file is written is kept.
            if(storeFlag){ storeFlag=false;  SaveAsTextFile(); }

               // The peak is rounded to three decimals: 1000.1234 Hz becomes 1000.123 Hz.
               peakFreq = Math.round(peakFreq*1000);
               peakFreq = peakFreq/1000;
                peakFreqLabel.setText("peak-frequency: " + peakFreq  + " Hz");

            g2.setColor(Color.white);
            g2.fillRect(0, 0, nx, nyFreq);
            g2.setColor(Color.blue);

            if(linBox.getState()){                  // linear amplitude scale

               // With a scale of 298, an amplitude of 1 is drawn at row 1 and 0 at row 299, the
               // bottom of the 300-pixel image.
               ampScale = nyFreq-2;
                  for(int i = 0; i < nf-1; i++){
                  g2.drawLine(
                        (int)(i*nx/nf),
                              (int)(nyFreq-1 - ampScale*amplitude[i]),
                              (int)((i+1)*nx/nf),
                              (int)(nyFreq-1 - ampScale*amplitude[i+1])
                             );
                }
            }

             if(logBox.getState()){                    // logarithmic amplitude scale

               // Multiplying a natural log by 20/ln 10 gives 20·log10(a) in dB: a = 0.1 becomes
               // -20 dB. ampMin starts at -10, so the scale covers at least 10 dB.
               ampScale = 20/Math.log(10);
               ampMin = -10;
               // With zero on and f1 = 0, the first bin, the removed mean, is drawn at -100 dB.
               if(zeroBox.getState() && f1 == 0){  logAmpl[0] = -100;}
               else{
                 // Zero, as in silence, is -100 dB like the bins below: its log is -infinity.
                 logAmpl[0] = amplitude[0] > 0 ? ampScale*Math.log(amplitude[0]) : -100;
                 if (logAmpl[0] < ampMin){
                     ampMin = logAmpl[0];
                 }
               }

               // Bins with zero amplitude have no logarithm and are set to -100 dB.
               for(int i = 1; i < nf; i++){
                 if(amplitude[i] > 0){
                     logAmpl[i] = ampScale*Math.log(amplitude[i]);
                  }else{
                     logAmpl[i] = -100;
                  }
                  if (logAmpl[i] < ampMin){
                     ampMin = logAmpl[i];
                  }
               }

               // ampMin is negative, so 0 dB maps to row 0 and ampMin to row 298. With ampMin =
               // -60, a bin at -30 dB is drawn at row 149.
               ampScale = (nyFreq-2)/ampMin;

                  for(int i = 0; i < nf-1; i++){
                  g2.drawLine(
                           (int)(i*nx/nf),
                           (int)(ampScale*logAmpl[i]),
                           (int)((i+1)*nx/nf),
                           (int)(ampScale*logAmpl[i+1])
                             );
                }
            }
            // *******  show cursor ************
            // Read once: the keys may move the cursor between the check and the use below.
            int iCursor = SpectrumAnalyzer.this.iCursor;
            // The cursor frequency is rounded to two decimals. The linear amplitude is shown in
            // percent to three decimals, so 0.123456 gives 12.346 %. The dB value is shown to five
            // decimals.
            if(iCursor >= 0 && iCursor < nf){
               temp1=iCursor*(f2 - f1)/nf+f1;
               temp1=Math.round(temp1*100);
               temp1=temp1/100;
               if(linBox.getState()){
                  temp2 = amplitude[iCursor];
                  temp2 = Math.round(temp2*100000);
                  temp2 = temp2/1000;
                  cursorLabel.setText("cursor: " + temp1 + " Hz,  " + temp2  + " %");
               }else{
                  temp2 = logAmpl[iCursor];
                  temp2 = Math.round(temp2*100000);
                  temp2 = temp2/100000;
                  cursorLabel.setText("cursor: " + temp1 + " Hz,  " + temp2  + " dB");
               }
            }else{
               cursorLabel.setText("cursor: out of spectrum, click / press arrows");
            }
            // repaint only schedules paint on the AWT thread. The 20 ms sleep adds a short pause
            // after each pass.
            repaint();
            sleep(20);
         }
      }catch (Exception e) {
         System.out.println(e);
         System.exit(0);
      }
   }
}

//*************************************
public void SaveAsTextFile(){
   // Writes a tab-separated file named with the current millisecond time into the working
   // directory. The file has a header, then nf rows of bin frequency and normalised amplitude,
   // computed with the same formula as the transform. An IOException ends the program.
   String newline = System.getProperty("line.separator");
   try{
      BufferedWriter out = new BufferedWriter(new FileWriter("Freq-Ampl-" +
	    System.currentTimeMillis() + ".txt"));
out.write("frequency (Hz) "+"\t"+ "amplitude" + newline);
        for (int i = 0; i < nf; i++) {
           out.write((i*(f2 - f1)/nf+f1) + "\t" + amplitude[i] + newline);
        }
        out.close();
   } catch (IOException e){
      System.out.println(e);
      System.exit(0);
   }
}
// *******  end SpectrumAnalyzer.java   *************************************
}
