/**
 * Runs a countdown on its own thread, started in the constructor. setTimer loads the seconds and
 * enables counting; each second the count drops by one and owner.timerUpdated gets the new value.
 * On reaching zero, owner.timerFinished is called once and the count is set to -1, which makes the
 * loop idle in 200 ms sleeps until setTimer is called again. pause stops ticking after the current
 * sleep, and resume continues from the remaining count.
 */
public class SecTimer implements Runnable {

    int timerCount;
    Thread myThread = null;
    Client owner = null;
    boolean timerEnabled = false;

    public SecTimer(Client owner) {
        this.owner = owner;
        myThread = new Thread(this);
        myThread.start();
    }

    public void run() {
        while (true) {
            if (!timerEnabled || timerCount == -1) {
                Thread.yield();
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                }
                continue;
            }
            while (timerCount > 0 && timerEnabled) {
                timerCount--;

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                }
                owner.timerUpdated(timerCount);

            }
            if (timerCount == 0) {
                timerCount = -1;
                owner.timerFinished();
            }
        }
    }

    public void setTimer(int seconds) {
        timerCount = seconds;
        timerEnabled = true;
    }

    public void pause() {
        timerEnabled = false;
    }

    public void resume() {
        timerEnabled = true;
    }

    public boolean isEnabled() {
        return timerEnabled;
    }
 }
