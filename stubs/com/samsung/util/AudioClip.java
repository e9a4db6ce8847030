/*
 * Stand-in for Samsung's device sound API (com.samsung.util.AudioClip), which
 * only Samsung phones carry. It plays nothing: it keeps the clip's resource
 * name and prints a line when the clip starts and stops, so a run on
 * MicroEmulator shows which track the game plays.
 */
package com.samsung.util;

public class AudioClip {
    private String name;

    public AudioClip(int type, String name) {
        this.name = name;
    }

    public void play(int loop, int volume) {
        System.out.println("AudioClip play " + name);
    }

    public void stop() {
        System.out.println("AudioClip stop " + name);
    }
}
