/**
 * A pooled particle channel: a fixed pool of capacity particles, made on the subclass's first
 * update, of which the first count are live. It is the extra that a NodeList draws, in the blend
 * mode given by layer (-1 for none).
 */
abstract class Command {
    Particle2[] particles;
    int capacity;
    int count = 0;
    int layer = -1;
    Command next = null;

    Command(int capacity) {
        this.capacity = capacity;
        this.particles = new Particle2[capacity];
    }

    abstract Particle2 createParticle();

    abstract void render(Graphics2 g);

    /**
     * Takes n particles from the free end of the pool and returns the first, or null when fewer
     * than n are free.
     */
    Particle2 getItem(int n) {
        // The capacity test comes first, so a full pool never reads past the array. Slots the
        // subclass has not filled also count as taken.
        if (count + n > capacity || particles[count] == null) {
            return null;
        }
        Particle2 particle = particles[count];
        count += n;
        return particle;
    }

    /** Frees the live particle at index, shifting the later ones down. */
    void removeAt(int index) {
        Particle2 particle = particles[index];
        // Shifting keeps the live particles in order, and the freed one is parked in the first
        // free slot for reuse.
        for (int i = index; i < count - 1; i++) {
            particles[i] = particles[i + 1];
        }
        particles[--count] = particle;
    }

    void clear() {
        count = 0;
    }

    void draw(Graphics2 g) {
        if (layer >= 0) g.setMode(layer, 0);
        render(g);
        if (layer >= 0) g.setMode(0, 0);
    }
}
