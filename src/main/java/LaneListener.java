// Watches one lane of the column puzzle mode; the lane ticks it with its own update.
class LaneListener {
    NoteLane lane = null;

    /**
     * Does nothing here, so a plain LaneListener costs the lane nothing per tick.
     */
    void update(float dt) {
    }
}
