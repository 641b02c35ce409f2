import java.applet.AudioClip;
import java.net.URL;

// ── pool of audio clips played round-robin ───────────────────────
class SoundPool {
    AudioClip[] clips; // loaded clips
    URL[]       urls;  // the clips' URLs
    int         count; // number of instances (= urls.length)
    int         next;  // index of the next instance to play

    // ── constructor ───────────────────────────────────────────────
    SoundPool(URL[] urls) {
        this.urls = urls;
        this.count = this.urls.length;
        this.next  = 0;
        this.clips = new AudioClip[urls.length];
    }

    // ── load ──────────────────────────────────────────────────────
    // Loads every AudioClip from the URLs and plays each once.
    void load() {
        for (int i = 0; i < count; i++) {
            clips[i] = GameLoader.applet.getAudioClip(urls[i]);
            // Each clip is played once on load.
            if(clips[i] != null) clips[i].play();
        }
    }

    // ── playNext ──────────────────────────────────────────────────
    // Plays the current instance and moves on to the next index.
    // Round-robin: on reaching count it goes back to 0.
    // Plays nothing if the current instance is null.
    void playNext() {
        // If the current clip is null the index does not advance, so later calls stay on that
        // slot.
        if (clips[next] != null) {
            clips[next++].play(); // play the current instance and advance
            if(next == count) next = 0; // back to the first
        }
    }
}
