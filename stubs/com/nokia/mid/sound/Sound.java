// Stand-in for the Nokia sound API (a device API that no registry serves): no speaker here, so
// play only writes a line to standard output.
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    private byte[] data;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
        System.out.println("Sound: play " + data.length + " bytes");
    }

    public void stop() {
    }
}
