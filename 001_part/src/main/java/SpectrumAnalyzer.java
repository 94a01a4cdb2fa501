/*
 * Reads 16-bit mono audio from the default capture line and shows the latest block of samples as a
 * waveform. Above that waveform it shows the amplitudes of a discrete Fourier transform, evaluated
 * directly at nf evenly spaced frequencies from f1 up to f2. It runs as an applet or through main
 * in its own window: init lays out absolutely positioned AWT controls and paints placeholder
 * images, and start opens the line once and starts a background loop. Each pass of that loop reads
 * a block, optionally removes the mean and applies a Hann window, computes and normalizes
 * amplitudes, draws into offscreen images and calls repaint, so update only copies those images.
 * The event handlers and the loop share plain fields (f1, f2, nf, doubleBufferSize, frozen,
 * iCursor, storeFlag, peakFreq), which the loop rereads on every pass.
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

/* SpectrumAnalyzer: captures the microphone signal and displays its Fourier spectrum. */
public class SpectrumAnalyzer extends Applet implements ActionListener,KeyListener,MouseListener {

  // sizes, positions
  int nx0=10;
  /**
   * Width in pixels of both plot areas and their offscreen images; the pixel-to-bin mappings in
   * update, mousePressed and the drawing loop all divide or multiply by it.
   */
  int nx=1000;
  int ny0Mic=10;
  int nyMic=50;
  /**
   * Top of the spectrum area: 10 + 50 + 10 = 70, leaving a 10-pixel gap below the microphone
   * strip.
   */
  int ny0Freq=ny0Mic+nyMic+10;
  int nyFreq=300;
  /**
   * Spectrum bin under the cursor; -1 hides it, and any value outside 0..nf-1 is simply not drawn,
   * both in update and in the capture loop.
   */
  int iCursor=-1;
  
  // microphone-variables
  float sampleRate=44100;
  /**
   * These four settings describe signed 16-bit little-endian mono, which the byte decoding in
   * CaptureThread assumes; changing one means changing that decoding too.
   */
  int sampleSizeInBits=16;
  int channels=1;
  boolean signed=true;
  boolean bigEndian=false;
  AudioFormat audioFormat;
  TargetDataLine targetDataLine;
  /**
   * Ten seconds of samples, 441000 at 44100 Hz; both nf and doubleBufferSize are clamped to it, so
   * the arrays sized from it are never indexed past their end.
   */
  int maxIndex=Math.round(sampleRate*10);
  /**
   * Default block length: 44100 * 0.2 = 8820 samples per pass.
   */
  int doubleBufferSize= Math.round(sampleRate*0.2f/*s*/);
  /**
   * Two bytes per 16-bit sample, so 882000 bytes.
   */
  byte tempBuffer[]= new byte[2*maxIndex];
  double doubleBuffer[]=new double[maxIndex];
  
  // frequency-variables
  double f1=0,f2=4000;
  /**
   * Being long, it turns expressions like iCursor*nx/nf into long arithmetic before they are cast
   * back to int.
   */
  long nf=1000L; // number of calculated ampl's in spectrum
  /**
   * While true the loop skips the read but still decodes and analyses the bytes left in
   * tempBuffer, so band, filter and scaling changes still apply to the held data.
   */
  boolean frozen=false;
  /**
   * Normalized each pass so the largest bin is 1; this is what the linear plot, the cursor
   * percentage and SaveAsTextFile use.
   */
  double amplitude[]=new double[maxIndex];
  /**
   * Decibels relative to the largest bin, so always 0 or below; only filled while the log scale is
   * selected.
   */
  double logAmpl[]=new double[maxIndex];
  
  // additional buttons, labels
  Label titleLabel;
  Label f1Label;
  TextField f1Field;
  Label nfLabel;
  TextField nfField;
  Label f2Label;
  TextField f2Field;
  Label statusLine;
  Button freezeButton;
  Button storeButton;
  /**
   * Set by the store button, only while frozen, and cleared and acted on by the capture loop.
   */
  boolean storeFlag=false;
  Button infoButton;
  
  Label zeroLabel;
  Checkbox zeroBox;  
  
  
  Label  filterLabel;
  CheckboxGroup filterGroup;
  Checkbox rectBox;
  Checkbox hannBox;

  Label ampScalingLabel;
  CheckboxGroup ampScalingGroup;
  Checkbox linBox;
  Checkbox logBox;

  Label peakFreqLabel;
  /**
   * Written by the capture thread each pass and read by the up-arrow handler to place the cursor.
   */
  double peakFreq;
  Label cursorLabel;
  
  Label samplingRateLabel;
  Label sampleSizeLabel;
  TextField sampleSizeField;
  Label sampleTimeLabel;
  Label freqResLabel;
  /**
   * Sampling rate divided by block length, kept to three decimals: 44100 / 8820 = 5.0 Hz.
   */
  double freqRes;


 // applet main-frame
 public static void main(String[] arg){  // only for running as an application
   // init must run before the applet is added and shown, and start after the frame is visible;
   // closing the frame ends the whole JVM.
   SpectrumAnalyzer  myApplet = new SpectrumAnalyzer(); 
   Frame myFrame=new Frame("Spectrum Analyzer  -- by Jorin Beck");
   myApplet.init();
   myFrame.add(myApplet,BorderLayout.CENTER);   
   myFrame.setSize(1020,600);  
   myFrame.setVisible(true);  
   myFrame.addWindowListener(new WindowAdapter() {
       public void windowClosing(WindowEvent we) { System.exit(0); }
   });
   myApplet.start(); 
 }
  
        
  
  
  
  /**
   * Offscreen image of the waveform strip, redrawn by the capture thread and copied to the screen
   * by update.
   */
  BufferedImage BuffImage1=new BufferedImage(nx,nyMic,BufferedImage.TYPE_INT_RGB);
  Graphics g1=BuffImage1.createGraphics();
  /**
   * Offscreen image of the spectrum, redrawn by the capture thread each pass.
   */
  BufferedImage BuffImage2=new BufferedImage(nx,nyFreq,BufferedImage.TYPE_INT_RGB);
  Graphics g2=BuffImage2.createGraphics();   
  /**
   * A one-pixel-wide column drawn over the spectrum at the cursor position.
   */
  BufferedImage BuffImage3=new BufferedImage(1,nyFreq,BufferedImage.TYPE_INT_RGB);
  Graphics g3=BuffImage3.createGraphics();   
  
  //-----------------------------------------------------------------------
  
  
  /* Initializes the Applet */
  public void init() {
    // With no layout manager, the setBounds calls below give each control its final absolute
    // position.
    setLayout(null);
    // components, buttons, labels
    
    int yText;
    int xText;
     // First control row starts below both plots: 50 + 300 + 30 = 380.
     yText=nyMic+nyFreq+30;
     xText=nx0;
    
    f1Label = new Label("f1 (Hz):"); f1Label.setBounds(xText, yText, 60, 20); add(f1Label);      
    f1Field = new TextField(""+f1);  f1Field.setBounds(xText+60, yText, 100, 20);  add(f1Field);   f1Field.addActionListener(this);
    
    xText=nx0+400;
    
    nfLabel = new Label("nf = ");   nfLabel.setBounds(xText, yText, 40, 20);   add(nfLabel);
    xText+=40;
    nfField = new TextField(""+nf);  nfField.setBounds(xText, yText, 60, 20);    add(nfField);
    nfField.addActionListener(this);
    
     // Right-aligned group at 1000 - 200 = 800.
     xText=nx-200;
    
    f2Label = new Label("f2 (Hz):"); f2Label.setBounds(xText, yText, 60, 20); add(f2Label);      
    f2Field = new TextField(""+f2); f2Field.setBounds(xText+60, yText, 100, 20);    add(f2Field);
    f2Field.addActionListener(this);
    
    yText+=30;
    xText=nx0;
    
    zeroBox=new Checkbox("zero",true);   zeroBox.setBounds(xText,yText,70,20);   add(zeroBox);   // initially true
    xText+=80;
    
    filterLabel = new Label("     filter:");   filterLabel.setBounds(xText, yText, 60, 20);   add(filterLabel);
    filterGroup=new CheckboxGroup();
    xText+=70;
    rectBox=new Checkbox("rect",filterGroup,true);  rectBox.setBounds(xText,yText,50,20);  add(rectBox);    // initially true
    xText+=60;
    hannBox=new Checkbox("Hann",filterGroup,false);  hannBox.setBounds(xText,yText,60,20);  add(hannBox);
    xText+=100;
    
    ampScalingLabel= new Label("   amplitude:");   ampScalingLabel.setBounds(xText, yText, 90, 20);   add(ampScalingLabel);
    xText+=100;
    ampScalingGroup = new CheckboxGroup();
    linBox=new Checkbox("lin",ampScalingGroup,true);  linBox.setBounds(xText,yText,50,20);  add(linBox);    // initially true
    xText+=60;
    logBox=new Checkbox("log",ampScalingGroup,false);  logBox.setBounds(xText,yText,50,20);  add(logBox);
    
    
    yText+=30;
    xText=nx0;
    
    peakFreq=0.0d;
    peakFreqLabel= new Label("peak-frequency: "+peakFreq+" Hz");   peakFreqLabel.setBounds(xText, yText, 200, 20);   add(peakFreqLabel);
    xText+=210;
    cursorLabel= new Label("cursor: out of spectrum");   cursorLabel.setBounds(xText, yText, 500, 20);   add(cursorLabel);
    
    yText+=30;
    xText=nx0;    
    
    samplingRateLabel= new Label("sampling rate: "+sampleRate+" Hz");   samplingRateLabel.setBounds(xText, yText, 200, 20);   add(samplingRateLabel);
    xText+=210;
    sampleSizeLabel= new Label("sample size: ");   sampleSizeLabel.setBounds(xText, yText, 90, 20);   add(sampleSizeLabel);
    xText+=90;
    
    // Starts as 8820 points, shown as 8820 / 44100 = 0.2 s in the label that follows.
    sampleSizeField= new TextField(""+doubleBufferSize);   sampleSizeField.setBounds(xText, yText, 80, 20);   add(sampleSizeField);
    sampleSizeField.addActionListener(this);
    xText+=80;
    sampleTimeLabel= new Label(" points ("+doubleBufferSize/sampleRate+" s)");   sampleTimeLabel.setBounds(xText, yText, 150, 20);   add(sampleTimeLabel);
    xText+=170;
    // Multiply by 1000, round and divide to keep three decimals.
    freqRes=Math.round((double)sampleRate/doubleBufferSize*1000d)/1000d;
    freqResLabel= new Label("frequency-resolution: "+freqRes+" Hz");   freqResLabel.setBounds(xText, yText, 200, 20);   add(freqResLabel);
    
    yText+=30;
    xText=nx0;    
    
    freezeButton = new Button("freeze"); freezeButton.setBounds(xText, yText, 70, 40);  add(freezeButton);
    freezeButton.addActionListener(this);
    xText+=80;
    // The label stays empty until freeze is pressed; actionPerformed ignores this button unless
    // frozen.
    storeButton = new Button(""); storeButton.setBounds(xText,yText,70,40);     add(storeButton);
    storeButton.addActionListener(this);
    xText+=80;
    infoButton = new Button("info"); infoButton.setBounds(xText, yText, 70, 40);  add(infoButton);
    infoButton.addActionListener(this);
    xText+=80;
    
    statusLine = new Label("Status: Capturing sound");   statusLine.setBounds(xText, yText+10, 500, 20);   add(statusLine);
    // keylistener
    addKeyListener(this);
    addMouseListener(this);
   
    // initialize all buffered images  
     g1.setColor(Color.red); 
     // Placeholder images shown until the capture loop finishes its first pass.
     g1.fillRect(0,0,nx,nyMic);
     g1.setColor(Color.green); 
     g1.drawString("Microphone,  initialializing",20,20);
     
     g2.setColor(Color.blue);
     g2.fillRect(0,0,nx,nyFreq);
     g2.setColor(Color.yellow);
     g2.drawString("Spectrum, initializing",20,20);
     
     g3.setColor(Color.green); 
     // Filled once; the cursor column is only moved, never repainted.
     g3.fillRect(0,0,1,nyFreq);
  }

  /* Starts capturing audio. This method is called by the system after init(), and again each time
     the page is shown again; only the first call starts the capture, which then goes on. */
  public void start()  { if (targetDataLine==null) captureAudio(); }
  
  /* Efficiently redraw the whole screen. */
  public void update( Graphics g) {      
       // The whole area is covered by the images, so the background is not cleared first, which
       // avoids flicker on the frequent repaints.
       g.drawImage(BuffImage1,nx0,ny0Mic,null);
       g.drawImage(BuffImage2,nx0,ny0Freq,null);
       if (iCursor>=0 && iCursor<nf) {
         // Cursor x from bin: with nf = 1000 and iCursor = 500 this gives 10 + 500*1000/1000 =
         // 510.
         g.drawImage(BuffImage3,(int)(nx0+iCursor*nx/nf),ny0Freq,null);
       }
  }
  
  /**
   * Both paint and update draw the same images, so exposure and repaint requests look identical.
   */
  public void paint( Graphics g) { update(g); } 
  
  public void actionPerformed(ActionEvent evt)  {
    // Text fields fire on Enter; each branch either applies and echoes the parsed value or
    // restores the previous one on a parse error.
    if (evt.getSource() == f1Field) {             
      // f1
        try {
           // Any parsable double is taken with no range check; the capture loop uses it from its
           // next pass on.
           f1=Double.parseDouble(f1Field.getText());
           f1Field.setText(""+f1);
           statusLine.setText("Status: f1 changed to "+f1+" Hz");  
        }      
        catch(NumberFormatException e) {
          statusLine.setText("Status: f1 had incorrect number format");   
          f1Field.setText(""+f1);
        }        
      repaint();
    }
    
     if (evt.getSource() == nfField) {             
      // nf
        try {
           // Parsed as double and truncated, so "1500.7" becomes 1500, then clamped to 2..maxIndex
           // so the amplitude arrays are not overrun.
           nf=(long)Double.parseDouble(nfField.getText());
           if (nf>maxIndex) nf=maxIndex;
           if (nf<2) nf=2;
           nfField.setText(""+nf);
           statusLine.setText("Status: nf changed to "+nf); 
        }      
        catch(NumberFormatException e) {
          statusLine.setText("Status: nf had incorrect number format");   
          nfField.setText(""+nf);
        }        
      repaint();
    }    
    
    
    if (evt.getSource() == f2Field) {             
      // f2
      try {
         f2=Double.parseDouble(f2Field.getText());
         f2Field.setText(""+f2);
         statusLine.setText("Status: f2 changed to "+f2+" Hz");         
      }      
      catch(NumberFormatException e) {       
        statusLine.setText("Status: f2 has incorrect number format");   
        f2Field.setText(""+f2);
      }
      repaint();
    }    
    
     if (evt.getSource() == sampleSizeField) {             
      // sampleSize
      if (frozen) {
        sampleSizeField.setText(""+doubleBufferSize);
        statusLine.setText("Status: sample size constant while frozen");
      } else {
      try {
         // Same truncation and clamping as nf; the capture loop picks up the new size at the start
         // of its next pass.
         doubleBufferSize=(int)Double.parseDouble(sampleSizeField.getText());    
         if (doubleBufferSize>maxIndex) doubleBufferSize=maxIndex;
         if (doubleBufferSize<2) doubleBufferSize=2;
         sampleSizeField.setText(""+doubleBufferSize);
         sampleTimeLabel.setText(" points ("+doubleBufferSize/sampleRate+" s)");
         freqRes=Math.round((double)sampleRate/doubleBufferSize*1000d)/1000d;
      freqResLabel.setText("frequency-resolution: "+freqRes+" Hz");
         statusLine.setText("Status: sample size changed to "+doubleBufferSize);         
      }      
      catch(NumberFormatException e) {       
        statusLine.setText("Status: sample size had incorrect number format");   
        sampleSizeField.setText(""+doubleBufferSize);
      }
      }
      repaint();
    }    
    
    
    
    if (evt.getSource() == freezeButton) { 
      try {                
        // Toggles capture; the store label appears only while frozen, matching the check on the
        // store button below.
        if (frozen) { 
          frozen=false;
          freezeButton.setLabel("freeze");
          statusLine.setText("Status: capturing sound");
          storeButton.setLabel(""); 
        } else {
          frozen=true;
          freezeButton.setLabel(" run ");
          statusLine.setText("Status: displaying captured data-set");
          storeButton.setLabel("store");
        }        
        // Rewrites the fields with the values in use, dropping any edits not yet confirmed with
        // Enter.
        f1Field.setText(""+f1);
        nfField.setText(""+nf);
        f2Field.setText(""+f2);        
        repaint();
      }
      catch(NumberFormatException e) { System.exit(0); }
    }
    
    
    if (evt.getSource() == storeButton && frozen) { 
      try {        
        // Only raises the flag; the capture thread writes the file after it has normalized the
        // amplitudes of the current pass.
        storeFlag=true;           
      }
      catch(Exception e) { statusLine.setText("Status: ERROR"); System.exit(0); }
    }
    if (evt.getSource() == infoButton) { 
      try {                        
        showInfo(); // shows infos in new frame                 
        repaint();
      }
      catch(Exception e) { statusLine.setText("Status: ERROR"); System.exit(0); }
    }
    
  }
  
       
  /**
   * Builds a separate read-only text window; closing it disposes only that frame, not the
   * application.
   */
  private void showInfo()
  {     
    String newline=System.getProperty("line.separator");
    Frame infoFrame=new Frame("informations");
    infoFrame.addWindowListener(new WindowAdapter() {
       public void windowClosing(WindowEvent we) { we.getWindow().dispose(); } 
    });
    infoFrame.setVisible(true);
    TextArea textArea = new TextArea(60,100); 
    textArea.setEditable(false);
       
    textArea.append("SpectrumAnalyzer"+newline);
    textArea.append(" "+newline);
    textArea.append("Takes the signal from the microphone and calculates its frequency content with a Fourier-transform."+newline);
    textArea.append(" "+newline);
    textArea.append("top window: microphone-signal (soundcard) multiplied by filter-function (scaled to fit in window)"+newline);
    textArea.append("below: calculated amplitude versus frequency (discrete Fourier transform; scaled to fit in window)"+newline);
    textArea.append(" "+newline);
    textArea.append("f1: lower end of frequency-band (inclusive)"+newline);
    textArea.append("f2: upper end of frequency-band (exclusive)"+newline);
    textArea.append("nf: number of calculated amplitudes in frequency-band"+newline);
    textArea.append("    (type <enter> or <return> after entering a new number!)"+newline);
    textArea.append(" "+newline);
    textArea.append("zero-checkbox: arithmetic mean of sampled values is set to zero"+newline);
    textArea.append(" "+newline);  
    textArea.append("filter-buttons:"+newline);
    textArea.append("       rectangular: filter-function = 1 (no filter)"+newline);
    textArea.append("       von Hann: filter function = 0.5 - 0.5*cos(...), suppresses side lobes"+newline);
    textArea.append(" "+newline);
    textArea.append("amplitude-buttons:"+newline);
    textArea.append("       lin: amplitude-spectrum, linear scaling, maximum = 100 percent, minimum = 0"+newline);
    textArea.append("       log: power-spectrum, logarithmic scaling, maximum = 0.0 decibel, minimum = -100 dB"+newline);
    textArea.append(" "+newline);
    textArea.append("peak-frequency: where the maximum in the spectrum is"+newline);
    textArea.append(" "+newline);
    textArea.append("cursor appears after a mouse-click into spectrum-display"+newline);
    textArea.append("       arrow left-key shifts cursor to the left, arrow right-key to the right"+newline);
    textArea.append("       arrow up-key shifts cursor to the maximum, arrow down-key out of display"+newline);
    textArea.append(" "+newline);
    textArea.append("sampling rate: collected points per second in the sample"+newline);
    textArea.append(" "+newline);
    textArea.append("sample size: number of points collected per sample"+newline);
    textArea.append("           (temporal size:   sample size / sampling rate)"+newline);
    textArea.append(" "+newline);
    textArea.append("frequency-resolution: 1/temporal size of sample"+newline);
    textArea.append(" "+newline);
    textArea.append("freeze-button: stops taking new data from microphone"+newline);
    textArea.append(" "+newline);
    textArea.append("store-button: saves frequencies and (linear) amplitudes as Freq-Ampl-XXXXX.txt"+newline);
    textArea.append("   (rename the file, it is in the same directory as the application)"+newline);
    textArea.append(" "+newline);
    textArea.append("status-line: displays messages to the user"+newline);
    textArea.append(" "+newline); 
    textArea.append(" "+newline);    
    textArea.append("known problems:"+newline);
    textArea.append("nonsense-values are not prohibited, i.e. f2 < f1 or f2 > sample rate/2,"+newline);
    textArea.append("     only values that lead to a crash are excluded. "+newline);
    textArea.append("cursor reacts to arrow left/right key only after an appropriate mouse-click."+newline);
    textArea.append(" "+newline); 
    textArea.append("copyright: Jorin Beck, July 2012"+newline);
    textArea.append("SpectrumAnalyzer may be used free of charge for educational and other non-commercial purposes."+newline);
    textArea.append("Use at your own risk, any liability is excluded."+newline);
    textArea.append(" "+newline); 
    infoFrame.add(textArea,BorderLayout.CENTER);    
    // The frame is shown before the text area is added, and pack then sizes it to the 60-row by
    // 100-column area.
    infoFrame.pack();   
  }
  
    public String getAppletInfo()
    {
      return "Title:SpectrumAnalyzer   \nAuthor: Jorin Beck  \nDetects microphone signal and displays its Fourier spectrum. \nJuly 30th, 2012 ";
    }
  
  
   //------------- mouse - listener-frame ----------------------------------------
    public  void mouseEntered(MouseEvent e){}
    public  void mouseExited(MouseEvent e){}   
    public  void mouseClicked(MouseEvent e){ }
    /**
     * Only presses inside the spectrum area place the cursor; presses elsewhere leave it
     * unchanged.
     */
    public  void mousePressed(MouseEvent e){
       // position of the mouse 
      int mouseX=e.getX();
      int mouseY=e.getY();
      if (mouseY>=ny0Freq && mouseY<ny0Freq+nyFreq          
         && mouseX>=nx0 && mouseX<nx0+nx) {
         // Bin from pixel using long division: a press at x = 510 with nf = 1000 gives
         // (500*1000)/1000 = 500.
         iCursor=Math.round((mouseX- nx0)*nf/nx);                
         // The click gives the applet the keyboard focus, so that the arrow keys reach keyPressed.
         requestFocus();
      } 
    }   
    public  void mouseReleased(MouseEvent e){}    
    
    
    //--------------- key - listener-frame ----------------------------------------
    public  void keyTyped(KeyEvent evt){ }
    /**
     * Left and right step one bin with no bounds; stepping outside 0..nf-1 just hides the cursor,
     * as down does directly.
     */
    public  void keyPressed(KeyEvent evt){       
            int key=evt.getKeyCode();
            if (key==KeyEvent.VK_LEFT) iCursor--;
            if (key==KeyEvent.VK_RIGHT) iCursor++;
            if (key==KeyEvent.VK_DOWN) iCursor=-1;
            // Bin of the last peak: with peak 440 Hz, f1 = 0, f2 = 4000 and nf = 1000 this gives
            // 110.
            if (key==KeyEvent.VK_UP) iCursor=(int)Math.round((peakFreq-f1)/(f2-f1)*nf);                        
            repaint();
    }
    public  void keyReleased(KeyEvent evt){}  
  
  
  
  //---------------------------------------------------------------------------------  
  private void captureAudio() {
    try {
      // The line is opened and started before the loop begins, so its first read already receives
      // data; any failure here ends the JVM.
      audioFormat = new AudioFormat(sampleRate,sampleSizeInBits,channels,signed,bigEndian);
      DataLine.Info dataLineInfo = new DataLine.Info(TargetDataLine.class,audioFormat);
      targetDataLine = (TargetDataLine) AudioSystem.getLine(dataLineInfo);
      targetDataLine.open(audioFormat);
      targetDataLine.start();

      // CaptureThread is passed as a Runnable, so its run executes on this new thread.
      Thread captureThread = new Thread(new CaptureThread());
      captureThread.start();
    } catch (Exception e) {System.out.println(e); System.exit(0); }
    
}
  
  
  
      
  // Stores amplitudes and corresponding frequencies in file Freq-Ampl-XXXXXXXXXXXX.txt
  // where X's are milliseconds from 1970-1-1
  public void SaveAsTextFile() {
  // Runs on the capture thread; the file goes to the working directory, and an I/O error ends the
  // JVM.
  String newline=System.getProperty("line.separator");  
    try {
      BufferedWriter out = new BufferedWriter(new FileWriter("Freq-Ampl-"+System.currentTimeMillis()+".txt"));
      // write header
      out.write("frequency (Hz) \tamplitude"+newline);
      for (int i=0;i<nf;i++) {
      // One row per bin with the same frequency as the DFT uses: f1 = 0, f2 = 4000 and nf = 1000
      // give 0, 4, 8 ... 3996 Hz, each with its normalized amplitude.
      out.write(""+(i*(f2-f1)/nf+f1)+"\t"+amplitude[i]+newline);
      }       
        
      out.close();    
    } catch (IOException e) { System.out.println(e); System.exit(0);}   
 }  
  
  
   //------------ Thread subclass captures sound ----------------------
    
  class CaptureThread extends Thread {

    int cnt;     
    /**
     * Working values kept on the thread across passes; temp1 and temp2 are reused for drawing
     * scales, the DFT rotation and the cursor label.
     */
    double omega,dt,ySin,yCos,cosi,sinu,cosDt,sinDt,temp1,temp2,micMean,micMax,micMin,ampMax,ampMin,ampScale;
  
    public void run() {
    try {
      while (true) {
        // Read once: a sample size entered during a pass takes effect with the next pass.
        int doubleBufferSize=SpectrumAnalyzer.this.doubleBufferSize;
        if (!frozen) {
          // Asks for two bytes per sample; the line's read blocks until that many bytes have
          // arrived.
          cnt = targetDataLine.read(tempBuffer,0,doubleBufferSize*2);
        }
        for (int i=0;i<doubleBufferSize;i++) {
          // Low byte masked to unsigned, high byte shifted with its sign: bytes 0x34, 0x12 give
          // 4660, and 0x00, 0xFF give -256.
          doubleBuffer[i]=(tempBuffer[i+i+0]& 0xff ) | (tempBuffer[i+i+1]<<8 ); // 16 bit little endian             
        }
        
        micMean=0;
        if (zeroBox.getState()) {
          for (int i=0;i<doubleBufferSize;i++) {
           micMean+=doubleBuffer[i];
          }
          // Subtracting the mean removes the DC offset that would otherwise dominate the bin at 0
          // Hz.
          micMean/=doubleBufferSize;
          for (int i=0;i<doubleBufferSize;i++) {
            doubleBuffer[i]=doubleBuffer[i]-micMean;
          } 
        }
        
        // now filter: multiply sampled values with filter-function
        if (hannBox.getState()) {
          for (int i=0;i<doubleBufferSize;i++) {
            // Window weight is 0 at i = 0 and 1 at the middle: with 8820 points, i = 4410 gives
            // 0.5 - 0.5*cos(pi) = 1.
            doubleBuffer[i]=doubleBuffer[i]*(0.5 - 0.5 * Math.cos((2*Math.PI * i) / doubleBufferSize));
          }
        }
           
        
        // show microphone-signal as a curve (dedicated area) and write into BuffImage1
        // find extremes for adaption of scale
        micMax=1d; 
        // Starting at plus and minus 1 keeps the range at least 2, so an all-zero block does not
        // divide by zero in the vertical scale.
        micMin=-1d;        
              
        
        for (int i=0;i<doubleBufferSize;i++) {
          if (doubleBuffer[i]>micMax) { 
            micMax=doubleBuffer[i];
          }
          if (doubleBuffer[i]<micMin) micMin=doubleBuffer[i];
        }       
        
        g1.setColor(Color.white);
        g1.fillRect(0,0,nx,nyMic); 
        g1.setColor(Color.red); 
        // Pixels per sample, 1000/8820 ≈ 0.113 by default; temp2 is pixels per signal unit, and y
        // = nyMic - temp2*(v - micMin) puts micMin at the bottom and micMax at the top.
        temp1=(double)nx/doubleBufferSize;
        temp2=(double)nyMic/(micMax-micMin);
        for (int i=0;i<doubleBufferSize-1;i++) {
            g1.drawLine((int)(temp1*i),(int)(nyMic-temp2*(doubleBuffer[i]-micMin)),(int)(temp1*(i+1)),(int)(nyMic-temp2*(doubleBuffer[i+1]-micMin)));
        }
                    
        // compute amplitudes and frequencies (i.e. apply DFT)
        ampMax=1e-60d;
        ampMin=0.1d;
        dt=1d/sampleRate;
        // For each bin the block is correlated with a sine and cosine at f1 + (f2 - f1)*i/nf, e.g.
        // 4 Hz for i = 1 with f1 = 0, f2 = 4000 and nf = 1000.
        for (int i=0;i<nf;i++) {
          omega=2d*Math.PI*(f1+(f2-f1)*i/nf);
          cosi=1d;
          sinu=0d;
          // Instead of calling sin and cos per sample, the pair (cosi, sinu) is rotated by
          // omega*dt each step with the angle-addition formulas, so each frequency costs one sin
          // and one cos.
          cosDt=Math.cos(omega*dt);
          sinDt=Math.sin(omega*dt);
          ySin=0d;
          yCos=0d;
          for (int j=0;j<doubleBufferSize;j++) {
            ySin+=doubleBuffer[j]*sinu;
            yCos+=doubleBuffer[j]*cosi;
            // The new sine is held in temp1 so that the cosine update still uses the old sine.
            temp1=sinu*cosDt+cosi*sinDt;
            cosi=cosi*cosDt-sinu*sinDt;
            sinu=temp1;
          }
          amplitude[i]=Math.sqrt(yCos*yCos+ySin*ySin);
          if (amplitude[i]>ampMax) { ampMax=amplitude[i];
                             // Strict comparison keeps the lowest-frequency bin when several share
                             // the maximum.
                             peakFreq=(double)i/nf*(f2-f1)+f1; // peak-frequency
          }
          if (amplitude[i]<ampMin) { ampMin=amplitude[i]; }
        }            
        
        // adapt scale in amplitudes    
        for (int i=0;i<nf;i++) {
          // After this the largest bin is exactly 1, which the linear plot scales to nearly full
          // height.
          amplitude[i]=amplitude[i]/ampMax;
        }
        ampMin=ampMin/ampMax;
        
        // store amplitudes
        // The flag is cleared first, so that a store pressed while the file is written is kept.
        if (storeFlag) { 
             storeFlag=false;
             SaveAsTextFile();
        }
        
        // Kept to three decimals for the label.
        peakFreq=Math.round(peakFreq*1000d)/1000d;
        peakFreqLabel.setText("peak-frequency: "+peakFreq+" Hz");
                
        // show curve analyzed microphone-signal (dedicated area)      
        g2.setColor(Color.white);
        g2.fillRect(0,0,nx,nyFreq);      
        g2.setColor(Color.blue); 
        if (linBox.getState()) {
          // Amplitude 1 maps to y = 1 and 0 to y = 299, one pixel inside the 300-pixel image.
          ampScale=nyFreq-2;
          
          for (int i=0;i<nf-1;i++) {
           // x of bin i is i*nx/nf, the same mapping update uses for the cursor column.
           g2.drawLine((int)(i*nx/nf),(int)(nyFreq-1-ampScale*amplitude[i]),
                       (int)((i+1)*nx/nf),(int)(nyFreq-1-ampScale*amplitude[i+1]));
          }       
        } 
        if (logBox.getState()) {
          // 20/ln 10 ≈ 8.686, so ampScale*ln(a) is 20*log10(a): a = 0.1 gives -20 dB; starting
          // ampMin at -10 keeps the scale at least 10 dB deep.
          ampScale=20/Math.log(10d);
          ampMin=-10d;
          // With zeroing on and f1=0, the first bin is the sum of the samples, which removing the
          // mean has driven toward zero, so it is pinned at -100 dB and left out of ampMin.
          if (zeroBox.getState() && f1==0) logAmpl[0]=-100d;
          else {
            // Zero, as in silence, is -100 dB like the bins below: its log is -infinity.
            logAmpl[0]=amplitude[0]>0d ? ampScale*Math.log(amplitude[0]) : -100d;
            if (logAmpl[0]<ampMin) ampMin=logAmpl[0];
          }
          for (int i=1;i<nf;i++) {
            if (amplitude[i]>0d) {
              logAmpl[i]=ampScale*Math.log(amplitude[i]);
            } else {
              logAmpl[i]=-100d;
            }
            if (logAmpl[i]<ampMin) ampMin=logAmpl[i]; 
          }
                    
          // Dividing by the negative minimum maps 0 dB to y = 0 and ampMin to y = 298: with ampMin
          // = -60, -30 dB lands at y = 149.
          ampScale=(nyFreq-2)/ampMin;
            
          for (int i=0;i<nf-1;i++) {
            g2.drawLine((int)(i*nx/nf),(int)(ampScale*logAmpl[i]),
                       (int)((i+1)*nx/nf),(int)(ampScale*logAmpl[i+1]));
          }
        }
               
        // Read once: the keys may move the cursor between the check and the use below.
        int iCursor=SpectrumAnalyzer.this.iCursor;
        // The cursor label follows the selected scale: percent of the maximum when linear,
        // decibels otherwise.
        if (iCursor>=0 && iCursor<nf) {
          temp1=(f1+iCursor*(f2-f1)/nf);    // frequency
          temp1=Math.round(temp1*100d)/100d;
          if (linBox.getState()) {
            temp2=amplitude[iCursor];
            // Percent with three decimals: 0.123456*100000 = 12345.6 rounds to 12346, shown as
            // 12.346 %.
            temp2=Math.round(temp2*100000)/1000d; // in percent of the maximum in the spectrum
            cursorLabel.setText("cursor: "+temp1+" Hz,  "+temp2+" %"); 
          } else {
            temp2=logAmpl[iCursor];
            temp2=Math.round(temp2*100000)/100000d; // in decibel
            cursorLabel.setText("cursor: "+temp1+" Hz,  "+temp2+" dB");
          }
        } else {
            cursorLabel.setText("cursor: out of spectrum, click / press arrows");
        }  
        
         // everything ready for repaint
        repaint();
        // A short pause between passes; any exception in the loop, including an interruption here,
        // prints and ends the JVM.
        Thread.sleep(20);
      }
    } catch (Exception e)  {System.out.println(e); System.exit(0);}
  }
}
}
