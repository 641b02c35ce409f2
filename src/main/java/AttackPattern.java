class AttackPattern {
    PuzzleBoard owner = null;
    int lastPattern = -1;
    int cooldown = 0;
    AttackPattern parent = null;


    boolean canRun() {
        // Requires owner to be set; a null owner throws here.
        return owner.getActiveMask() != 0;
    }

    void chooseAttack() {
        // Skip while the cooldown is negative
        if (cooldown < 0) {
            return;
        }

        // Wait until the parent pattern is available
        if (cooldown > 0 && parent != null) {
            if (!parent.canRun()) {
                return;
            }
        }

        // Random block mask; computed but not used further
        int mask = 0;

        for (int block = 0; block < owner.count; block++) {
            if (Engine.nextFloat() < 0.5f) {
                mask |= 1 << block;
            }
        }

        // Every block is dropped, one bit per block; for 6 blocks the mask is 63.
        owner.dropBlocks((1 << owner.count) - 1);

        // Call the pattern sound
        SoundManager.play(SoundManager.chest);

        // Pick a pattern different from the last one
        int pattern = Engine.randomIntUpTo(10);

        // Requires at least two possible patterns, otherwise this loop never ends.
        while (pattern == lastPattern) {
            pattern = Engine.randomIntUpTo(10);
        }

        lastPattern = pattern;

        // Enable every lane blockState
        for (NoteLane lane = owner.head; lane != null; lane = lane.childLane) {
            lane.blockState.thudPending = true;
        }

        // Symmetric cascade from the outer lanes inward
        if (pattern == 0) {
            owner.laneAt(0).blockState.reset(0f, 3, 2f, 0f);

            owner.laneAt(5).blockState.reset(0f, 3, 2f, 0f);


            owner.laneAt(1).blockState.reset(0.15f, 3, 2f, 0f);

            owner.laneAt(4).blockState.reset(0.15f, 3, 2f, 0f);


            owner.laneAt(2).blockState.reset(0.3f, 3, 2f, 0f);

            owner.laneAt(3).blockState.reset(0.3f, 3, 2f, 0f);
        }
        // Zig-zag between both sides
        else if (pattern == 1) {
            owner.laneAt(0).blockState.reset(0f, 2, 2f, 1f);

            owner.laneAt(4).blockState.reset(0.25f, 2, 2f, 1f);


            owner.laneAt(1).blockState.reset(0.5f, 1, 2f, 1f);

            owner.laneAt(5).blockState.reset(0.75f, 1, 2f, 1f);


            owner.laneAt(2).blockState.reset(1f, 1, 2f, 1f);

            owner.laneAt(3).blockState.reset(1.25f, 1, 2f, 1f);
        }
        // Zig-zag between both sides, variant
        else if (pattern == 2) {
            owner.laneAt(0).blockState.reset(0f, 3, 2f, 1f);

            owner.laneAt(4).blockState.reset(0.25f, 3, 2f, 1f);


            owner.laneAt(1).blockState.reset(0.5f, 3, 2f, 1f);

            owner.laneAt(5).blockState.reset(0.75f, 3, 2f, 1f);


            owner.laneAt(2).blockState.reset(1f, 3, 2f, 1f);

            owner.laneAt(3).blockState.reset(1.25f, 3, 2f, 1f);
        }
        // Zig-zag between both sides, slower
        else if (pattern == 3) {
            owner.laneAt(0).blockState.reset(0f, 1, 5f, 1f);

            owner.laneAt(4).blockState.reset(0.25f, 1, 5f, 1f);


            owner.laneAt(1).blockState.reset(0.5f, 1, 5f, 1f);

            owner.laneAt(5).blockState.reset(0.75f, 1, 5f, 1f);


            owner.laneAt(2).blockState.reset(1f, 1, 5f, 1f);

            owner.laneAt(3).blockState.reset(1.25f, 1, 5f, 1f);
        }
        // Cascade from lane 0 to lane 5
        else if (pattern == 4) {
            owner.laneAt(0).blockState.reset(0f, 1, 5f, 1f);

            owner.laneAt(1).blockState.reset(0.25f, 1, 5f, 1f);


            owner.laneAt(2).blockState.reset(0.5f, 1, 5f, 1f);


            owner.laneAt(3).blockState.reset(0.75f, 1, 5f, 1f);


            owner.laneAt(4).blockState.reset(1f, 1, 5f, 1f);


            owner.laneAt(5).blockState.reset(1.25f, 1, 5f, 1f);
        }
        // Cascade from lane 5 to lane 0
        else if (pattern == 5) {
            owner.laneAt(5).blockState.reset(0f, 1, 5f, 1f);

            owner.laneAt(4).blockState.reset(0.25f, 1, 5f, 1f);


            owner.laneAt(3).blockState.reset(0.5f, 1, 5f, 1f);


            owner.laneAt(2).blockState.reset(0.75f, 1, 5f, 1f);


            owner.laneAt(1).blockState.reset(1f, 1, 5f, 1f);


            owner.laneAt(0).blockState.reset(1.25f, 1, 5f, 1f);
        }
        // Outer pair, then middle pair, then inner pair
        else if (pattern == 6) {
            owner.laneAt(0).blockState.reset(0f, 1, 5f, 1f);

            owner.laneAt(5).blockState.reset(0f, 1, 5f, 1f);


            owner.laneAt(1).blockState.reset(0.25f, 1, 5f, 1f);

            owner.laneAt(4).blockState.reset(0.25f, 1, 5f, 1f);


            owner.laneAt(2).blockState.reset(0.5f, 1, 5f, 1f);

            owner.laneAt(3).blockState.reset(0.5f, 1, 5f, 1f);
        }
        // All lanes at once
        else if (pattern == 7) {
            owner.laneAt(0).blockState.reset(0f, 1, 3f, 1f);

            owner.laneAt(1).blockState.reset(0f, 1, 3f, 1f);

            owner.laneAt(2).blockState.reset(0f, 1, 3f, 1f);

            owner.laneAt(3).blockState.reset(0f, 1, 3f, 1f);

            owner.laneAt(4).blockState.reset(0f, 1, 3f, 1f);


            owner.laneAt(5).blockState.reset(0f, 1, 3f, 1f);

        }
        // Random lane order
        else if (pattern == 8) {
            // Bitset of lanes not yet reset
            int activeLanes = (1 << owner.count) - 1;
            int spawnMask = 0;

            while (activeLanes != 0) {
                // Pick a random lane
                int randomBit = Engine.randomIntUpTo(owner.count);

                // Only lanes not yet reset
                if ((activeLanes & (1 << randomBit)) != 0) {
                    activeLanes &= ~(1 << randomBit);

                    // Reset the lane, passing the previously chosen lane's bit
                    owner.laneAt(randomBit).blockState.reset(0f, 1, 3f, 0.75f, spawnMask);

                    spawnMask = 1 << randomBit;
                }
            }
        }
        // Cascade from the outer lanes inward, each pair passed the bits of the pair outside it
        else if (pattern == 9) {
            owner.laneAt(0).blockState.reset(0f, 1, 3f, 1f, 0);

            owner.laneAt(5).blockState.reset(0f, 1, 3f, 1f, 0);


            // 0x21 sets bits 0 and 5, the outer pair; 0x12 sets bits 1 and 4, the next pair in.
            owner.laneAt(1).blockState.reset(0f, 1, 3f, 1f, 0x21);

            owner.laneAt(4).blockState.reset(0f, 1, 3f, 1f, 0x21);


            owner.laneAt(2).blockState.reset(0f, 1, 3f, 1f, 0x12);

            owner.laneAt(3).blockState.reset(0f, 1, 3f, 1f, 0x12);
        }

        // The further the battle has progressed, the more likely this step is skipped
        boolean retime = true;

        // Below progress 0.25 retiming always runs; above it the chance of skipping equals
        // progress.
        if (BattleScreen.progress > 0.25f && Engine.nextFloat() < BattleScreen.progress) {
            retime = false;
        }

        if (retime) {
            // Find the first lane with a non-zero mask
            int lane;
            for (lane = 0; lane < owner.count && owner.laneAt(lane).blockState.mask == 0; lane++) {
            }

            // When no lane has a mask, reset all lanes with a speed scaled by battle progress
            if (lane == owner.count) {
                // Speed falls from 5 at progress 0 to 2 at progress 1.
                float speedFactor = 5f - BattleScreen.progress * 3f;

                for (int i = 0; i < owner.count; i++) {
                    BlockState blockState = owner.laneAt(i).blockState;
                    // Each lane keeps its current position and only the other reset settings
                    // change.
                    blockState.reset(blockState.delay, 1, speedFactor, 0.75f);
                }
            }
        }
    }

    // Stops all lanes once no bead in any lane has a non-zero attached
    void stopAll() {
        // The lanes stop only when every bead in every lane has attached zero.
        for (NoteLane lane = owner.head; lane != null; lane = lane.childLane) {
            for (Bead bead = lane.headNode; bead != null; bead = bead.next) {
                // A bead is still active; leave the lanes running
                if (bead.attached != 0) {
                    return;
                }
            }
        }
        for (NoteLane lane = owner.head; lane != null; lane = lane.childLane) {
            BlockState blockState = lane.blockState;

            // Positive upTime is cleared; zero or negative values are left as they are.
            if (blockState.upTime > 0f) {
                blockState.upTime = 0f;
            }

            blockState.popsLeft = 1;
        }
    }


}
