/**
 * Holds a left-to-right chain of lanes, spreads them across its length and feeds beads from an
 * Effects2 target into them. Each solve call first runs advance, which moves a phase through the
 * lanes at a load-dependent speed and, at each whole step, hands the next bead to that lane
 * through tryStep. It then runs grow, which adds a bead to every lane on a timer. solve then
 * places and updates the lanes, empties all of them when any update fails, and settles collisions.
 * draw renders beads band by band, and pick marks the beads linked to the one under a point; all
 * of them walk the lanes rebuild creates.
 */
public class Rope {
	/**
	 * Serial given to each successful placement in resolveCollisions and incremented after it; it
	 * is shared by all ropes.
	 */
	static short nextSerial = 0;
	static float spacing = 24f;
	
	float offsetX;
	float offsetY;
	float length;
	float height;
	float gap;
	float sway;
	float pull;
	float phase;
	float speed;
	boolean pendingStep;
	float timer;
	float rate;
	float reach;
	float reachShort;
	float maxReach;
	float halfHeight;
	
	boolean looping;
	boolean flagged;
	int cursor;
	int count;
	Bead[] slots = new Bead[20];
	NoteLane head;
	NoteLane tail;

	boolean autoResolve;
	Effects2 target;

	Rope(float length, float height, float halfHeight) {
		this.length = length;
		this.height = height;
		this.offsetX = this.offsetY = this.sway = this.pull = 0.0f;
		this.count = 0;
		this.head = this.tail = null;
		this.autoResolve = true;
		this.target = null;
		this.phase = this.speed = this.timer = this.rate = 0.0f;
		this.maxReach = 72.0f;
		this.halfHeight = 36.0f;
		// A negative cursor never reaches zero, because advance decrements it only while it is
		// positive, so runs go on without limit; at zero, advance and grow both stop.
		this.cursor = -1;
		this.flagged = false;
		this.pendingStep = true;
		this.looping = true;
		this.reach = 57.600002f;
		this.reachShort = 28.800001f;
	}

	/**
	 * Builds nodeCount lanes as a doubly linked chain left to right; x starts half a node in from
	 * the left edge and steps by cell width plus gap.
	 */
	void rebuild(int nodeCount, int flags) {
		this.count = nodeCount;
		NoteLane prev = null;
		float x = this.length * -0.5f + Bead.cellWidth * 0.5f;
		for (int index = 0; index < this.count; index++) {
			NoteLane lane = new NoteLane();
			lane.owner = this;
			lane.parentLane = prev;
			lane.topOffset = 0.0f;
			lane.leftOffset = x;
			if (prev != null) {
				prev.childLane = lane;
			} else {
				this.head = lane;
			}
			// Flag bit 1 gives every lane a listener and sets rate so grow fires every five
			// seconds; bit 2 gives each lane a BeatLane feed keyed by its index and takes speed
			// from the owner's baseline.
			if ((flags & 1) != 0) {
				lane.setListener(new LaneListener());
				this.rate = 0.2f;
			}
			if ((flags & 2) != 0) {
				lane.setFeed(new BeatLane(index));
				this.speed = Effects2.current.getOwner().baseline;
			}
			prev = lane;
			// gap is whatever solve last computed; on a new rope it is still zero.
			x += Bead.cellWidth + this.gap;
		}
		this.tail = prev;
	}

	/**
	 * Lanes are cleared from head to tail, and head ends null while tail keeps its last value.
	 */
	void release() {
		while (this.head != null) {
			NoteLane next = this.head.childLane;
			this.head.clearNodes();
			this.head = next;
		}
	}

	/**
	 * Walks the links from head; a negative index, or one at or past the lane count, returns null.
	 */
	NoteLane laneAt(int index) {
		for (NoteLane lane = this.head; lane != null; lane = lane.childLane) {
			if (index == 0) {
				return lane;
			}
			index -= 1;
		}
		return null;
	}

	/**
	 * Spreads the lanes across length: with length 200, cell width 40 and 3 lanes the gap is
	 * (200-120)/2 = 40; a single lane gets the whole leftover as gap.
	 */
	boolean solve(float dt) {
		// advance and grow run before the gap is worked out, so beads fed during this call are
		// positioned together with the lanes below.
		this.advance(dt);
		this.grow(dt);
		this.gap = this.length - Bead.cellWidth * this.count;
		if (this.count > 1) {
			this.gap /= this.count - 1;
		}
		boolean ok = true;
		for (NoteLane lane = this.head; lane != null; lane = lane.childLane) {
			for (Bead bead = lane.headNode; bead != null; bead = bead.next) {
				// savedX records each bead's x before the lane updates move it.
				bead.savedX = bead.x;
			}
		}
		float startX = this.length * -0.5f + Bead.cellWidth * 0.5f;
		NoteLane lane = this.head;
		while (true) {
			if (lane == null) {
				// When any lane update failed, every bead in every lane is given a cosine-based
				// position, removed and released.
				if (!ok) {
					for (NoteLane lane1 = this.head; lane1 != null; lane1 = lane1.childLane) {
						float cosPhase = MathUtil.cos(lane1.phase);
						float fraction = 1.0f;
						float step = 1.0f / lane1.nodeCount;
						// The loop rereads headNode because removeNode unlinks the bead; with four
						// beads, fraction runs 1, 0.75, 0.5 and 0.25.
						for (Bead bead = lane1.headNode; bead != null; fraction -= step, bead = lane1.headNode) {
							bead.setPosition(fraction * 0.5f, cosPhase * (1.0f - fraction));
							lane1.removeNode(bead, true);
							bead.release();
						}
					}
				}
				int changed = 1;
				// Lane collisions repeat until a full pass over all lanes reports no change.
				while (changed != 0) {
					changed = 0;
					for (NoteLane lane1 = this.head; lane1 != null; lane1 = lane1.childLane) {
						if (lane1.resolveCollisions()) {
							changed = 1;
						}
					}
				}
				// Rope-level resolution runs only when no lane failed during this call.
				if (this.autoResolve && ok) {
					this.resolveCollisions();
				}
				return ok;
			}
			lane.leftOffset = startX;
			startX += Bead.cellWidth + this.gap;
			lane.originX = lane.leftOffset + this.offsetX;
			lane.originY = lane.topOffset + lane.bottomOffset + this.offsetY;
			// A false result marks the whole solve as failed, but the remaining lanes are still
			// positioned and updated.
			if (!lane.update(dt, !Effects2.isStopped())) {
				ok = false;
			}
			if (lane != this.head) {
				for (Bead bead = lane.headNode; bead != null; bead = bead.next) {
					// A lane holding a bead with flag 4 takes its parent's smoothedLoad, phase and
					// phaseStep, and both end with the larger stress: lane 7 over parent 5 raises
					// the parent to 7, while lane 3 under parent 5 raises the lane to 5.
					if ((bead.flags & 4) != 0) {
						lane.smoothedLoad = lane.parentLane.smoothedLoad;
						lane.phase = lane.parentLane.phase;
						lane.phaseStep = lane.parentLane.phaseStep;
						if (lane.stress > lane.parentLane.stress) {
							lane.parentLane.stress = lane.stress;
							break;
						}
						lane.stress = lane.parentLane.stress;
						break;
					}
				}
			}
			lane = lane.childLane;
		}
	}

	static float easeCurve(float f) {
		// Load 0 gives 2.2, load 0.5 gives 1.2 and full load gives 0.2.
		return (1.1f - f) * 2.0f;
	}

	void advance(float dt) {
		// Nothing advances while effects are stopped, not running or locked, or once cursor has
		// counted down to zero.
		if (Effects2.isStopped() || !Effects2.running || Effects2.locked || this.cursor == 0) {
			return;
		}
		if (!this.pendingStep) {
			return;
		}
		{
			int total = 0;
			int maxUsage = 0;
			for (int idx = 0; idx < this.count; idx++) {
				NoteLane lane = this.laneAt(idx);
				total += lane.nodeCount;
				if (lane.nodeCount > maxUsage) {
					maxUsage = lane.nodeCount;
				}
			}
			// Load is the fill share over all lanes: with capacity 10, 15 beads in 3 lanes give
			// 0.5, an ease factor of 1.2 and a feed speed of 1.25.
			float load = (float) total / (NoteLane.capacity * this.count);
			// speed follows the lane load; nearly empty lanes use a fixed speed
			TextLayout layout = Effects2.current.getOwner();
			this.speed = layout.baseline + (layout.letterSpacing - layout.baseline) * Rope.easeCurve(load);
			if (total < 10) {
				this.speed = 2.0f;
			}
			for (NoteLane lane = this.head; lane != null; lane = lane.childLane) {
				if (lane.feed != null) {
					lane.feed.speed = 1.0f + (1.0f - load) * 0.5f;
				}
			}
		}
		if (this.head.feed != null) {
			float prevPhase = this.phase;
			int prevStep = (int) this.phase;
			// Phase moves only when the head lane has a feed, and it is capped just past count
			// plus one so that stepping past the last lane can still be detected.
			this.phase += this.speed * Effects2.timeScale * dt;
			if (this.phase >= this.count + 1.01f) {
				this.phase = this.count + 1.01f;
			}
			if (prevStep != (int) this.phase) {
				this.flagged = false;
				// Phase moves at most one whole step per call, keeping the fraction: going from 2
				// to 4.3 becomes 3.3.
				this.phase = prevStep + 1 + this.phase - (int) this.phase;
				// Past the last lane, any busy feed holds the phase back. Otherwise idle feeds
				// advance their tracks, and only when no current track has beads does phase return
				// to 0 and, with a positive cursor, the run finish and cursor drop by one.
				if (prevStep >= this.count) {
					for (int i = 0; i < this.count; i++) {
						NoteLane lane = this.laneAt(i);
						if (lane.feed.advancing || lane.feed.spawning || lane.feed.delay > 0.0f || lane.feed.nextTrack.headNode != null) {
							this.phase = prevPhase;
							return;
						}
					}
					for (int i = 0; i < this.count; i++) {
						NoteLane lane = this.laneAt(i);
						if (!lane.feed.isMoving()) {
							lane.feed.advanceTrack();
						}
					}
					int firstBusy = 0;
					for (firstBusy = 0; firstBusy < this.count; firstBusy++) {
						NoteLane lane = this.laneAt(firstBusy);
						if (lane.feed.currentTrack.headNode != null) {
							break;
						}
					}
					if (firstBusy == this.count) {
						this.phase = 0.0f;
						if (this.cursor > 0) {
							this.target.finishRun();
							this.cursor -= 1;
						}
					} else {
						this.phase = prevPhase;
					}
				} else {
					// Inside the range, the step completes only when that lane's feed is idle and
					// tryStep accepts; otherwise phase rolls back and the step is tried again on
					// the next call.
					NoteLane lane = this.laneAt(prevStep);
					if (lane.feed.advancing || lane.feed.spawning || lane.feed.delay > 0.0f || lane.feed.nextTrack.headNode != null) {
						this.phase = prevPhase;
					} else if (!this.tryStep(prevStep)) {
						this.phase = prevPhase;
					}
				}
			}
		}
	}

	// Feeds the next bead, or a run of linked beads, from the target into the lane at index.
	boolean tryStep(int index) {
		NoteLane lane = this.laneAt(index);
		// A lane without a feed, or one that is not visible, returns true without feeding, so the
		// phase still steps past it.
		if (lane.feed != null && lane.visible) {
			Effects2.current.getOwner();
			Object done = null;
			int retries = 20;
			SpriteQueue queue = new SpriteQueue();
			while (done == null) {
				Bead bead = this.target.nextBead();
				if (bead == null) {
					this.target.release(queue);
					return false;
				}
				// While looping with collisions on, a single bead whose chain ends on the cell
				// south of the lane head's cell is set aside and another drawn, up to 20 times;
				// after that it is accepted.
				if ((bead.flags & 8) == 0 && this.looping && !Effects2.noCollide && retries > 0 && lane.headNode != null) {
					Bead last;
					for (last = bead; last.next != null; last = last.next) {
					}
					if (lane.headNode.cell.south != null && lane.headNode.cell.south == last.cell) {
						retries -= 1;
						queue.add(bead, false);
						done = null;
						continue;
					}
				}
				if ((bead.flags & 8) != 0) {
					while (true) {
						// run starts at 1 and adds one for each consecutive flag-8 bead from bead
						// onward, so bead and next both flagged give 3. That many lanes must
						// remain from index: with count 5 and index 3 only 2 remain, so the bead
						// is set aside and another drawn.
						int run = 1;
						for (Bead last = bead; last != null && (last.flags & 8) != 0; last = last.next) {
							run += 1;
						}
						if (this.count - index >= run) {
							break;
						}
						queue.add(bead, false);
						bead = this.target.nextBead();
						if (bead == null) {
							this.target.release(queue);
							return false;
						}
					}
					NoteLane nextLane = lane.childLane;
					if (nextLane != null) {
						Bead chain;
						// Each further bead of the run needs the following lane's current and next
						// tracks empty. A busy lane swaps the run for a bead from pickBead,
						// matched to the lane head's cell when looping with collisions on.
						for (chain = bead.next; chain != null && (nextLane.feed.currentTrack.headNode == null && nextLane.feed.nextTrack.headNode == null); chain = chain.next, nextLane = nextLane.childLane) {
						}
						if (chain != null) {
							queue.add(bead, false);
							if (this.looping && !Effects2.noCollide && lane.headNode != null) {
								bead = this.target.pickBead(lane.headNode.cell);
							} else {
								bead = this.target.pickBead(null);
							}
						}
					}
				}
				// A run is split into single beads, one per lane from this one on, and phase gains
				// 1 for each extra lane so advance skips the lanes already fed.
				if ((bead.flags & 8) != 0) {
					NoteLane current = lane;
					Bead next;
					while (bead != null) {
						next = bead.next;
						bead.prev = null;
						bead.next = null;
						current.feed.attachNote(bead);
						if (current != lane) {
							this.phase += 1.0f;
						}
						bead = next;
						current = current.childLane;
					}
				} else {
					lane.feed.attachNote(bead);
				}
				break;
			}
			// Beads set aside along the way are handed back to the target on every exit.
			this.target.release(queue);
			return true;
		}
		return true;
	}

	void grow(float dt) {
		if (Effects2.isStopped() || !Effects2.running || Effects2.locked || this.cursor == 0) {
			return;
		}
		if (this.rate > 0.0f) {
			// With rate 0.2 the timer fills in five seconds; it then resets to zero, dropping any
			// overshoot.
			this.timer += this.rate * dt;
			if (this.timer >= 1.0f) {
				this.timer = 0.0f;
				for (int idx = 0; idx < this.count; idx++) {
					NoteLane lane = this.laneAt(idx);
					Bead bead = null;
					if (bead == null) {
						bead = this.target.nextBead();
					}
					float offset = 32.0f;
					// New beads enter at row 32, or one row past the lane's tail when that is
					// further.
					if (lane.tailNode != null && offset < lane.tailNode.row + 1.0f) {
						offset = lane.tailNode.row + 1.0f;
					}
					lane.insertNode(bead, offset, 0.0001f, false);
				}
			}
		}
	}

	void draw(Graphics2 g) {
		float depth = 0.0f;
		int i = 0;
		// Every bead is drawn at the tail lane's scale.
		float scale = this.tail.scale;
		// Slots are filled from tail back to head, one per lane, so the lane count is bound by the
		// 20 slots.
		for (NoteLane lane = this.tail; lane != null; lane = lane.parentLane) {
			this.slots[i++] = lane.headNode;
			if (lane.feed != null) {
				lane.feed.draw(g);
			}
		}
		// draws depth band by depth band, back parts before front parts,
		// until every slot has run out of beads
		int changed = 1;
		while (changed != 0) {
			changed = 0;
			for (int idx = 0; idx < this.count; idx++) {
				if (this.slots[idx] != null) {
					changed = 1;
					Bead bead = this.slots[idx];
					// A bead's back is skipped when its predecessor's cell is its south or
					// southAlt neighbour, and a successor in the north or northAlt cell has its
					// back drawn here, before this band's fronts.
					if (bead.row <= depth) {
						if (bead.prev == null
							|| (bead.prev != null && bead.prev.cell != bead.cell.south && bead.prev.cell != bead.cell.southAlt))
						{
							bead.drawBack(g, 0.0f, 0.0f, scale);
						}
						if (bead.next != null && (bead.next.cell == bead.cell.north || bead.next.cell == bead.cell.northAlt)) {
							bead.next.drawBack(g, 0.0f, 0.0f, scale);
						}
					}
				}
			}
			for (int idx = 0; idx < this.count; idx++) {
				if (this.slots[idx] != null) {
					Bead bead = this.slots[idx];
					if (bead.row <= depth) {
						// Fronts come only after every slot's backs for the band, and each slot
						// moves at most one bead per pass; the loop ends on the first pass that
						// finds every slot empty.
						bead.drawFront(g, 0.0f, 0.0f, scale);
						Bead next = bead.next;
						this.slots[idx] = next;
					}
				}
			}
			depth += 1.0f;
		}
	}

	// Clears visit marks, places resolvable beads or propagates their bursts, then
	// clears the 0x8000 flags when something is still pending.
	void resolveCollisions() {
		int counter = 0;
		for (NoteLane lane = this.head; lane != null; lane = lane.childLane) {
			for (Bead bead = lane.headNode; bead != null; bead = bead.next) {
				// Marks are cleared to zero and counter starts at 1 and grows between beads, so
				// each place or propagate call gets its own value, different from the cleared
				// marks.
				bead.visitedMark = 0;
			}
		}
		counter += 1;
		if (0 == 0) {
			for (NoteLane lane = this.head; lane != null; lane = lane.childLane) {
				// Beads are tried from each lane's tail toward its head.
				for (Bead s = lane.tailNode; s != null; s = s.prev) {
					if (!s.isResolved() && s.cell.isFocused()) {
						if (Bead.place(s, counter, Rope.nextSerial, false, s.lane == null, true)) {
							lane.clearHook();
							Rope.nextSerial++;
						} else if (s.burst > 0) {
							counter += 1;
							// mask has one bit per filled grid slot: 3 filled slots give 7, the
							// low three bits.
							Bead.mask = (1 << s.cell.grid.getFilledCount()) - 1;
							Bead.propagate(s, counter);
						}
					} else if (s.burst > 0) {
						counter += 1;
						Bead.mask = (1 << s.cell.grid.getFilledCount()) - 1;
						Bead.propagate(s, counter);
					}
					counter += 1;
				}
			}
		}

		if (Effects2.current.attacking) {
			NoteLane lane;
			for (lane = this.head; lane != null; lane = lane.childLane) {
				Bead bead;
				// The scan stops at the first lane holding a bead without 0x8000, so lane is
				// non-null only when such a bead exists.
				for (bead = lane.headNode; bead != null && (bead.flags & 0x8000) != 0; bead = bead.next) {
				}
				if (bead != null) {
					break;
				}
			}
			if (this.target.pending != null || lane != null || Effects2.pendingFlag) {
				// pendingFlag is cleared only when every bead carries 0x8000 and the target has
				// nothing pending.
				if (lane == null && this.target.pending == null) {
					Effects2.pendingFlag = false;
				}
				LevelManager.effects.refresh();
				for (lane = this.head; lane != null; lane = lane.childLane) {
					for (Bead bead = lane.headNode; bead != null; bead = bead.next) {
						bead.flags &= ~0x8000;
					}
				}
			}
		}
	}

	// Marks the bead and the beads linked to it with 0x800, following the links its flags select.
	static void markConnected(Bead bead) {
		// The 0x800 mark keeps the recursion from revisiting beads, because next, prev, linked and
		// other links can lead back.
		if ((bead.flags & 0x800) != 0) {
			return;
		}
		bead.flags |= 0x800;
		if ((bead.flags & 1) != 0) {
			if (bead.next != null) {
				Rope.markConnected(bead.next);
			}
		} else if (bead.next != null && bead.next.row - bead.row <= 1.0f) {
			Rope.markConnected(bead.next);
		}
		if ((bead.flags & 2) != 0 && bead.prev != null) {
			Rope.markConnected(bead.prev);
		}
		if ((bead.flags & 4) != 0 && bead.linked != null) {
			Rope.markConnected(bead.linked);
		}
		if ((bead.flags & 8) != 0 && bead.other != null) {
			Rope.markConnected(bead.other);
		}
	}

	// Finds the bead under the point and marks the beads connected to it.
	void pick(float x, float y) {
		if (Effects2.isStopped()) {
			return;
		}
		// The hit box spans length centred on offsetX and height above offsetY, padded by 16 on
		// each side: length 200 at offsetX 0 accepts x from -116 to 116.
		if (x < this.offsetX - this.length * 0.5f - 16.0f
			|| x > this.offsetX + this.length * 0.5f + 16.0f
			|| y < this.offsetY - this.height - 16.0f
			|| y > this.offsetY + 16.0f)
		{
			return;
		}
		NoteLane lane = this.head;
		while (lane != null) {
			Bead bead = lane.hitNode(x, y);
			// With hover disabled no bead is picked at all; otherwise lanes are tried from head,
			// and the first hit wins.
			if (bead == null || !Effects2.hoverEnabled) {
				lane = lane.childLane;
				continue;
			}
			// A hit on a lane bead that already carries 0x8000 ends the pick without changing the
			// selection.
			if (bead.lane != null && (bead.flags & 0x8000) != 0) {
				return;
			}
			NoteLane.picked = bead;
			NoteLane.pairFirst = bead;
			// The pair follows the first matching flag: 1 pairs the bead with next, 2 puts prev
			// first, 4 uses linked and 8 uses other; with none of these, pairSecond keeps its
			// earlier value.
			if ((bead.flags & 1) != 0) {
				NoteLane.pairSecond = bead.next;
			} else if ((bead.flags & 2) != 0) {
				NoteLane.pairSecond = bead;
				NoteLane.pairFirst = bead.prev;
			} else if ((bead.flags & 4) != 0) {
				NoteLane.pairSecond = bead.linked;
			} else if ((bead.flags & 8) != 0) {
				NoteLane.pairSecond = bead.other;
			}
			NoteLane.pickedLane = lane;
			NoteLane.pickedRope = this;
			Rope.markConnected(bead);
			break;
		}
	}
}
