import java.applet.AudioClip;
import java.net.URL;

// ── pool de clips de audio reproducidos en round-robin ───────────
class SoundPool {
    AudioClip[] clips; // clips cargados
    URL[]       urls;  // URLs de los clips
    int         count; // cantidad de instancias (= urls.length)
    int         next;  // índice de la próxima instancia a tocar

    // ── constructor ───────────────────────────────────────────────
    SoundPool(URL[] urls) {
        this.urls = urls;
        this.count = this.urls.length;
        this.next  = 0;
        this.clips = new AudioClip[urls.length];
    }

    // ── load ──────────────────────────────────────────────────────
    // Carga todos los AudioClips desde las URLs y los reproduce una vez.
    void load() {
        for (int i = 0; i < count; i++) {
            clips[i] = GameLoader.applet.getAudioClip(urls[i]);
            // Each clip is played once on load.
            if(clips[i] != null) clips[i].play();
        }
    }

    // ── playNext ──────────────────────────────────────────────────
    // Reproduce la instancia actual. Avanza al siguiente índice.
    // Round-robin: si llega a count vuelve al 0.
    // No reproduce si la instancia actual es null.
    void playNext() {
        // If the current clip is null the index does not advance, so later calls stay on that
        // slot.
        if (clips[next] != null) {
            clips[next++].play(); // toca instancia actual y avanza
            if(next == count) next = 0; // vuelta al primero
        }
    }
}
