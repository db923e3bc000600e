/*
 * Base for game objects run by a two-value state. draw and tick choose their work from state: 0
 * draws the idle view and skips updates, and 1 draws the active view and calls updateActive.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class GameLayer
{
    public byte state = 1;
    public byte stateTime;
    public boolean visible = true;
    public boolean updating = true;
    public boolean ticking = true;
    protected int eventId;
    protected EventListener owner;
    /**
     * Static, so each new instance overwrites the size shared by all of them, and the last one
     * built wins.
     */
    public static short viewWidth;
    public static short viewHeight;

    public GameLayer(int w, int h)
    {
        viewWidth = (short)w;
        viewHeight = (short)h;
    }

    public void draw(Graphics g)
    {
        switch (state)
        {
            case 0:
                paintIdle(g);
                break;
            case 1:
                paintActive(g);
                break;
        }
    }

    public abstract void updateActive();
    public abstract void paintIdle(Graphics g);
    public abstract void paintActive(Graphics g);
    public abstract void update();

    public void tick()
    {
        switch (state)
        {
            case 0:
                break;

            case 1:
                updateActive();
                break;
        }
    }

    public void setId(int eventId)
    {
        this.eventId = eventId;
    }

    public void setParent(EventListener owner)
    {
        this.owner = owner;
    }

    /**
     * Resets stateTime so the new state's timer starts at 0. Values other than 0 and 1 make draw
     * and tick do nothing.
     */
    public void setState(int state)
    {
        stateTime = 0;
        this.state = (byte)state;
    }
}
