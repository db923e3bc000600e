/*
 * Start-up layer driven by begin.s. Each step shows one thing on the background colour: an image
 * for a number of frames, an animated sprite for one cycle, or the sound question. When a step
 * ends, the id set for it is sent to the owner once. The last thing shown stays on screen until
 * the next step replaces it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LogoScreen extends GameLayer
{
    private Image image;
    private Sprite sprite;
    private short x;
    private short y;
    /**
     * Frames left for the image step; update runs once per 80 ms frame, so 30 is about 2.4 s.
     */
    private short duration;
    /**
     * The running step: 0 none, 1 image, 2 sprite, 3 sound question.
     */
    private byte step;
    private boolean stepDone = true;
    private int bgColor;

    public LogoScreen(int w, int h)
    {
        super(w, h);
    }

    public void addSprite(Sprite sprite, int x, int y)
    {
        this.image = null;
        this.sprite = sprite;
        this.x = (short)x;
        this.y = (short)y;
        step = 2;
        stepDone = false;
    }

    public void addImage(Image image, int x, int y, int duration)
    {
        this.sprite = null;
        this.image = image;
        this.x = (short)x;
        this.y = (short)y;
        this.duration = (short)duration;
        step = 1;
        stepDone = false;
    }

    /**
     * The sound step: asks whether to play music. LSK turns the music on, RSK leaves it off.
     */
    public void start()
    {
        image = null;
        sprite = null;
        step = 3;
        stepDone = false;
    }

    public void setBgColor(int r, int g, int b)
    {
        bgColor = (r << 16) | (g << 8) | b;
    }

    public void finish()
    {
        if (sprite != null)
        {
            Painter.releaseImage(sprite.imageId);
        }
        sprite = null;
        image = null;
    }

    private void endStep()
    {
        stepDone = true;
        owner.handleEvent(eventId, 0, 0, "");
    }

    public void update()
    {
        if (stepDone)
        {
            return;
        }
        if (step == 3)
        {
            if (KeyState.consume(262144))
            {
                GamePanel.setMusicVolume(60);
                endStep();
            }
            else if (KeyState.consume(524288))
            {
                GamePanel.setMusicVolume(0);
                endStep();
            }
        }
        else if (step == 1)
        {
            if (--duration <= 0)
            {
                endStep();
            }
        }
        else if (step == 2)
        {
            sprite.update();
            if (sprite.finishedCycle())
            {
                endStep();
            }
        }
    }

    public void updateActive()
    {
    }

    public void paintIdle(Graphics g)
    {
    }

    public void paintActive(Graphics g)
    {
        g.setColor(bgColor);
        g.fillRect(0, 0, GamePanel.screenWidth, GamePanel.screenHeight);
        if (image != null)
        {
            g.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (sprite != null)
        {
            sprite.draw(x, y, y, g);
        }
        if (step == 3 && !stepDone)
        {
            // The text takes the inverse of the background so it shows on any colour.
            g.setColor(bgColor ^ 0xFFFFFF);
            g.setFont(GamePanel.font);
            g.drawString("是否开启音乐?", GamePanel.screenWidth / 2, GamePanel.screenHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
            g.drawString("是", 2, GamePanel.screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString("否", GamePanel.screenWidth - 2, GamePanel.screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }
}
