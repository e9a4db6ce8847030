public class MenuScreen extends GameScreen {
    public void onTick(int elapsed) {
    }

    public String formatScore(int frame) {
        return "" + frame;
    }

    public void hideNotify() {
        boolean wasActive = (active && !isPaused());
        super.hideNotify();
        if (wasActive) {
            showMenu();
        }
    }
}
