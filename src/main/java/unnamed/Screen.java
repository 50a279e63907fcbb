/*
 * Base for game screens: it holds a name and the owning Game, and gives empty hooks for
 * activation, update, tick, paint and keys that subclasses override. onActivate returns true by
 * default.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Screen {

    public String name;
    public byte state = 1;
    public Game manager;

    public Screen(String name, Game manager) {
        this.name = name;
        this.manager = manager;
    }

    public boolean onActivate(Object params) {
        return true;
    }

    public void onDeactivate() {
    }

    public void onUpdate() {
    }

    public void onTick(int deltaTime) {
    }

    public void onPaint(Graphics g) {
    }

    public void onKey(int keyCode) {
    }

    /**
     * Suspension is handed to the owning Game.
     */
    public void setSuspended(boolean suspended) {
        this.manager.setSuspended(suspended);
    }

}
