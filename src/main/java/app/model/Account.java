/*
 * Holds one user's session state; defaults mean logged out, ids at -1 and strings empty, and the
 * one-argument constructor presets only the token.
 */
package app.model;

public class Account {
	public boolean loggedIn = false;
    public String userName = "";
    public String token = "";
    public int userId = -1;
    public int level = -1;
    public String email = "";
    public String nickname = "";

    public Account() {}

    public Account(String token) {
        this.token = token;
    }
}
