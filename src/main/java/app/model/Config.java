/*
 * Plain settings holder; every field starts at the Java default, and retries states its default of
 * 0 explicitly.
 */
package app.model;

public class Config {
	public String name;
    public String path;
    public int port;
    public boolean secure;
    public boolean debug;
    public boolean verbose;
    public String token;
    public int timeout;
    public int retries = 0;
}
