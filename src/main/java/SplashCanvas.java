import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Splash screen canvas
 */ 
public final class SplashCanvas extends Canvas {
    
    /**
     * The canvas screen width
     */     
    private int canvasWidth = getWidth();
    /**
     * The canvas screen height
     */    
    private int canvasHeight = getHeight();
    /**
     * The splash screen font
     */        
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, 
            Font.STYLE_PLAIN, Font.SIZE_SMALL);        
    
    /**
     * This method paints the splash screen logo on startup.
     */     
    public final void paint(Graphics g) {
        // The top of the next part drawn, laid out anew from the canvas height on every paint.
        int y;
        // Clear the canvas
        g.setColor(0xffffff);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        
        // Draw the logo
        Image img = null;
        try {
             // Without the "/s" resource img stays null and only the text is drawn.
             img = Image.createImage("/s");
        } catch (IOException ioe) {
            
        }        
        
        if (img != null) {
            //If there is an image, draw it centered
            //above the title, 
            //with a minimum gap to the top of the screen.
            if (canvasHeight / 3 < img.getHeight() / 2) {
                y = 0;
            } else {
                // Puts the image centre at one third of the height. A height of 180 and a 40-pixel
                // image give a top of 60 - 20 = 40. An image that would reach above the screen
                // starts at 0 instead.
                y = canvasHeight / 3 - img.getHeight() / 2;
            }
            
            g.drawImage(img, canvasWidth / 2 - img.getWidth() / 2, y,
                    Graphics.TOP | Graphics.LEFT);
                        
            // From here y marks the bottom of the logo, and the title starts 2 pixels below it.
            y += img.getHeight();
        } else {
            // If no logo, then draw the title about 1/3 down the page.
            y = canvasHeight / 3;
        }
        // Draw the title.
        g.setColor(0x000000);
        g.setFont(font);
        String title = "Lucky Numbers 1.0";
        int width = font.stringWidth(title);
        g.drawString(title, canvasWidth / 2 - width / 2, 
                y + 2, Graphics.TOP | Graphics.LEFT);
        // Draw the copyright below the title.
        String copyright = "(c) 2006 mobilesoft.example";
        width = font.stringWidth(copyright);
        
        // One font height plus 4 pixels below the logo, leaving a 2-pixel gap under the title.
        g.drawString(copyright, canvasWidth / 2 - width / 2, 
                y + 4 + font.getHeight(),
                Graphics.TOP | Graphics.LEFT);
    }        
}
