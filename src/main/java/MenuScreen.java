/**
 * Overrides screen hooks: scores print as plain decimal text, and hiding an active, unpaused
 * screen brings up the menu.
 */
public class MenuScreen extends GameScreen {
    public void setHighScore(int score) {
    }

    public String formatScore(int score) {
        return "" + score;
    }

    public void hideNotify() {
        boolean wasActive = (active && !isPaused());
        super.hideNotify();
        if (wasActive) {
            showMenu();
        }
    }
}
