/*
 * Two separate on/off switches, both starting false until a caller sets them.
 */
package app.model;

public class Flags {
    public boolean enabled = false;
    public boolean visible = false;
}
