/*
 * Ties the MIDlet lifecycle to the GameScreen singleton: the constructor fetches the Display and
 * initializes the screen, startApp shows it full screen, pauseApp pauses it, and destroyApp shuts
 * it down before telling the platform the MIDlet is finished.
 */
package com.ea.nfs10;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

public final class MonkeyApp extends MIDlet{
    private boolean started = false;
    private GameScreen screen;
    private static Display display;
 
    public MonkeyApp() {
        this.started = false;
        display = Display.getDisplay(this);
        GameScreen.initialize(this);
       this.screen = GameScreen.getInstance();
    }
 
    public final void startApp(){
       GameScreen current = this.screen;
          current.setFullScreenMode(true);
          display.setCurrent(current);
          current.setFullScreenMode(true);
       // startApp runs again after every pause, so this flag starts the new game and timer only
       // once; later calls only resume a paused game.
       if(!this.started) {
          current.startNewGame();
          this.started = true;
          current.startTimer();
       }
 
       if(current.isPaused()) {
          current.resumeGame();
       }
    }
 
    public final void pauseApp() {
       if(this.screen != null) {
          this.screen.pauseGame();
       }
 
    }
 
    public final void destroyApp(boolean unconditional) {
       if(this.screen != null) {
          this.screen.shutdown();
       }
       this.notifyDestroyed();
    }
 }
