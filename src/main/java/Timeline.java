import java.io.IOException;

// Timeline that evaluates authored animation records for attached nodes
public class Timeline {
    // Short frame count
    short length;  // Total number of frames
    // Short animated object count
    short trackCount;  // Total number of tracks
    // Tracks animated object
    ObjectSlot[] tracks;  // All of the animated sprites
    // Owner queue source
    TimerQueue host;  // Scene that evaluates the timeline
    // Timeline transport flag
    boolean active = false;

    /**
     * A timeline stays empty with zero length and no tracks until load succeeds.
     */
    Timeline() {
        // Empty until the resource loads
        length = 0;
        trackCount = 0;
        tracks = null;
    }

    // Resets every track
    void tickAll() {
        // Calling this before a successful load with tracks would fail on the null array only if
        // trackCount were nonzero.
        for (int i = 0; i < trackCount; i++) {  // Reset every track
            tracks[i].reset();
        }
    }

    // Reads the serialized timeline resource
    boolean load(ByteReader reader, ResourceLoader resources) {
        try {
            // Track count
            trackCount = reader.readShort();
            // A zero or negative track count leaves tracks as they were and still reports success.
            if (trackCount > 0) {  // Read track data
                // Track storage
                tracks = new ObjectSlot[trackCount];
                for (int i = 0; i < trackCount; i++) {  // Read every track
                    // Resource slot address
                    short resourceIndex = reader.readShort();
                    // Anchor mode
                    short align = (short)(reader.readByte() & 0xFF);
                    // Track length
                    short length = reader.readShort();  // Read key count
                    // Create the track for the animated object
                    tracks[i] = new ObjectSlot(resources.getSprite(resourceIndex), length);
                    tracks[i].anchor = align;  // Restore anchor mode
                    for (int j = 0; j < length; j++) {  // Read every key
                        // Read one authored key
                        tracks[i].load(reader, resources);
                    }
                }

                // Derive the timeline length from the last key
                for (int i = 0; i < trackCount; i++) {  // Inspect every track for the timeline end
                    // The timeline ends one frame past the furthest key across all tracks; a key
                    // at frame 40 gives length 41.
                    for (Particle key = tracks[i].keys; key != null; key = key.next) {  // Calculate the final frame
                        if (key.time >= length) {  // Keep the furthest key
                            length = (short)(key.time + 1);  // Expand the timeline
                        }
                    }
                }

                return true;
            }
            return true;
        } catch (IOException e) {
            // Report read failures to the caller
            return false;
        }
    }

    // Advances every track and reports whether playback continues
    boolean advance(int start, float frameDelta, EventRouter events) {
        // Clamps the final pass so the last authored frame can fire even when the step extends beyond it
        if (start + frameDelta >= length) {  // Reached the end
            start = length - 1;  // Resume at the final frame
            frameDelta = 1f;  // Evaluate only the final frame
        }

        for (int i = 0; i < trackCount; i++) {  // Advance every track independently
            // Current animation track
            ObjectSlot track = tracks[i];
            // Current animated node
            SceneNode node = track.source;
            // First pending key
            Particle key = track.keys;
            if (key != null) {  // Track has keys
                // A track whose first key lies after start has not begun yet and is handled at the
                // end of this branch.
                if (key.time <= start) {  // Current span
                    // Previous key
                    Particle last = null;  // Previous keyframe
                    // Keys before start + frameDelta are walked in order; track.lastFired holds the
                    // last fired frame so each event fires once.
                    while (key.time < start + frameDelta) {
                        if (key.time > track.lastFired) {  // Frame event
                            if (key.event >= 0) {  // Event identifier
                                // Dispatch the authored event index
                                events.dispatchEvent(key.event);
                            }
                            // Preserve the fired frame
                            track.lastFired = key.time;  // Prevent duplicate event delivery
                        }
                        last = key;  // Current state
                        key = key.next;  // Next frame
                        if (key == null) {  // Timeline finish
                            break;  // Stop scanning frames
                        }
                    }

                    if (last != null) {  // There are multiple keys
                        boolean needPrevious = true;
                        // A following key that sits at or before start takes over as the current
                        // key and its event wins over the previous key.
                        if (key != null && key.time <= start) {  // Next key exists
                            if (key.time > track.lastFired) {  // Next Frame
                                if (key.event >= 0) {  // Identifier non-negative
                                    events.dispatchEvent(key.event);  // Applies the next keyframe event
                                }
                                track.lastFired = key.time;  // Records the fired frame
                            }

                            needPrevious = false;
                        }

                        if (needPrevious && last.time > track.lastFired) {
                            if (last.event >= 0) {  // Previous Identifier
                                events.dispatchEvent(last.event);  // Runs the event indexed earlier
                            }

                            track.lastFired = last.time;
                        }
                    } else if (key.time > track.lastFired) {  // No previous key
                        if (key.event >= 0) {  // Uses the event
                            events.dispatchEvent(key.event);
                        }

                        track.lastFired = key.time;
                    }

                    // Past the last key the node keeps the final key's values; flags 0 detaches it
                    // and negative flags stop its updates.
                    if (key == null) {
                        // Timeline End
                        if (last.flags == 0) {  // Hidden
                            node.detach();  // Detach removes hidden nodes from the clock
                        } else if (last.flags < 0) {  // Inactive
                            node.flags &= ~1;  // Gives inactive nodes no update
                        }
                        // The position is set every frame, so the anchor below never adds up.
                        node.area.left = last.x;  // Position
                        node.area.top = last.y;
                        node.alpha = last.alpha;  // Alpha
                    } else {
                        // Any node still mid-animation is put back under the scene clock if
                        // something detached it.
                        if (node.parent == null) {
                            // Append to the queue
                            host.clock.appendChild(node);  // Reattach
                        }
                        node.flags |= 1;  // Receive updates
                        if (last == null) {
                            // First Key
                            if (key.flags == 0) {  // Hidden
                                node.detach();  // Detaches hidden nodes
                            } else if (key.flags < 0) {  // Inactive
                                node.flags &= ~1;  // No updates flag
                            }
                            node.area.left = key.x;  // Moves the node position
                            node.area.top = key.y;
                            node.alpha = key.alpha;  // Alpha
                        } else {
                            // Middle of animation
                            float progress = (start + frameDelta - last.time) / (key.time - last.time);  // Progress
                            // Apply the key's easing curve
                            if (key.easing == 0) {  // No interpolation
                                // Easing 0 holds the previous key's values until the next key;
                                // unknown easings keep linear progress.
                                progress = 0f;  // Hard Keys
                            } else if (key.easing == 2) {  // Ease in
                                progress *= progress;  // Ease In
                            } else if (key.easing == 3) {  // Ease out
                                progress = 1f - (1f - progress) * (1f - progress);  // Ease out
                            } else if (key.easing == 4) {  // Ease out then in
                                if (progress < 0.5f) {  // First half
                                    // Calculate the ease-out branch when the progress starts below half
                                    float half = progress * 2f;
                                    progress = 0.5f * (1f - (1f - half) * (1f - half));
                                } else {
                                    // Calculate the ease-in branch for the remainder of the segment
                                    float half = (progress - 0.5f) * 2f;
                                    progress = half * half * 0.5f + 0.5f;
                                }
                            } else if (key.easing == 5) {  // Ease in then out
                                if (progress < 0.5f) {  // First half
                                    // Calculate the ease-in branch for the first half of the segment
                                    float half = progress * 2f;
                                    progress = 0.5f * half * half;
                                } else {
                                    // Calculate the ease-out branch for the second half of the segment
                                    float half = (progress - 0.5f) * 2f;
                                    progress = 0.5f + 0.5f * (1f - (1f - half) * (1f - half));
                                }
                            }

                            // Interpolate absolute animation values
                            if (key.x == last.x) {  // Position
                                node.area.left = key.x;  // Stops movement
                            } else {
                                // Results are truncated to int, so small movements can stall
                                // between whole units.
                                node.area.left = (int)(key.x * progress + last.x * (1f - progress));
                            }

                            if (key.y == last.y) {
                                node.area.top = key.y;  // Stops change
                            } else {
                                node.area.top = (int)(key.y * progress + last.y * (1f - progress));
                            }

                            if (key.alpha == last.alpha) {  // Alpha
                                node.alpha = key.alpha;  // Stops changing
                            } else {
                                node.alpha = (int)(key.alpha * progress + last.alpha * (1f - progress));
                            }

                            // Only LayoutNode targets take a scale; other nodes ignore the key
                            // scale.
                            if (node instanceof LayoutNode) {
                                // Scale
                                float scale;  // Interpolated scale
                                if (key.scale == last.scale) {  // Scale
                                    scale = key.scale;  // Stops changes
                                } else {
                                    scale = key.scale * progress + last.scale * (1f - progress);
                                }
                                ((LayoutNode)node).scale = scale;
                            }
                        }
                    }

                    // Resolves Anchors
                    switch (track.anchor) {  // Resolve the authored anchor
                        case 1:  // Center horizontally
                            node.area.left -= node.area.width * 0.5f;
                            break;
                        case 2:  // Right
                            node.area.left -= node.area.width;
                            break;
                        case 3:  // Center vertically
                            node.area.top -= node.area.height * 0.5f;
                            break;
                        case 4:  // Center both ways
                            node.area.left -= node.area.width * 0.5f;
                            node.area.top -= node.area.height * 0.5f;
                            break;
                        case 5:  // Right, centered vertically
                            node.area.left -= node.area.width;
                            node.area.top -= node.area.height * 0.5f;
                            break;
                        case 6:  // Bottom
                            node.area.top -= node.area.height;
                            break;
                        case 7:  // Bottom, centered horizontally
                            node.area.left -= node.area.width * 0.5f;
                            node.area.top -= node.area.height;
                            break;
                        case 8:  // Bottom right
                            node.area.left -= node.area.width;
                            node.area.top -= node.area.height;
                            break;
                    }
                } else if (node.parent == host.clock) {  // Track has not started yet
                    node.detach();  // Detaching removes the waiting node from the clock
                } else {
                    node.flags &= ~1;  // Stops updates without detaching the node
                }
            }
        }

        // Report whether playback remains active
        return start + frameDelta < length;  // Active flag
    }
}
