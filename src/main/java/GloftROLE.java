/*
 * MIDlet lifecycle wrapper that builds the GameCanvas at construction and forwards start and pause
 * to its showNotify and hideNotify, then drops it on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftROLE extends MIDlet {

    static GameCanvas game;
    static GloftROLE instance ;

   
    public GloftROLE() {
        // Stored statically so destroyApp can reach platformRequest through instance.
        instance = this ;
        Display.getDisplay(this);  
        game = new GameCanvas();		
    }

    public void startApp() {
        // MIDP may call startApp again after pauseApp, so the canvas is resumed rather than
        // rebuilt.
        game.showNotify();	
    }

    public void pauseApp() {
        game.hideNotify();
    }

    public void destroyApp(boolean unconditional) {       
        game = null;
        notifyDestroyed();
        // Hand GameWorld.exitUrl to the platform on exit; any failure is ignored
        try
        {
                instance.platformRequest(GameWorld.exitUrl);
        }
        catch(java.lang.Exception e)
        {
        }
    }
}
