/*
 * Holds a cap that defaults to 100 and optional text that starts null.
 */
package app.model;

public class Limits {
    public int max = 100;
    public String text = null;
}
