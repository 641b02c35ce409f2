/**
 * Runs one battle round on two puzzle boards, a front and a back one, and keeps static tallies for
 * progress, coins, bonuses, repairs and failures. start zeroes the tallies, links the two attack
 * patterns as each other's parent, releases any old boards, and then builds and lays out new ones.
 * It must run before update or render, because they read both boards without null checks. Each
 * frame, update advances progress, hands control between the patterns, acts on a click over the
 * lane picked by selectAt, and then solves both boards. render draws the tallies, both boards and
 * the effects layer, and checkNext ends the round on finish or on zero health.
 */
public class BattleScreen extends Effects2 {
	/**
	 * start links each pattern to the other as parent and gives pattern 0 the front board and
	 * pattern 1 the back board; update switches which one is in play by setting cooldown to 0 or
	 * -1.
	 */
	AttackPattern[] patterns = new AttackPattern[]{new AttackPattern(), new AttackPattern()};
	PuzzleBoard frontBoard;
	PuzzleBoard backBoard;
	int frontTicks = 0;
	int backTicks = 0;
	int mode;
	/**
	 * Static, so every instance shares one value; start zeroes it, and update adds progressRate
	 * times delta each frame and caps it at 1.
	 */
	static float progress = 0.0F;
	/**
	 * Taken from the unit's timer in start, so progress reaches 1 after 1/progressRate time units;
	 * a rate of 0.05 takes 20.
	 */
	static float progressRate = 0.0F;
	/**
	 * Round tallies, reset in start: coins and bonuses feed the score text in render, repairs
	 * counts health pickups, and failures counts penalised clicks.
	 */
	static int coins;
	static int bonuses;
	static int repairs;
	static int failures;
	static int escaped;
	static int hits = 0;

	BattleScreen() {
		this.frontBoard = null;
		this.backBoard = null;
	}

	/**
	 * The null checks make a second call do nothing beyond zeroing the tick counts; start calls
	 * this so that old boards are released before new ones replace them.
	 */
	void reset() {
		this.frontTicks = 0;
		this.backTicks = 0;
		if(this.frontBoard != null) {
			this.frontBoard.release();
			this.frontBoard = null;
		}

		if(this.backBoard != null) {
			this.backBoard.release();
			this.backBoard = null;
		}

	}

	/**
	 * While a fade runs or the game is paused, nothing happens, so the spawn timer and progress
	 * stand still too.
	 */
	void update(float delta) {
		if(Effects2.fadeTime > 0.0F) {
			return;
		}

		if(Effects2.paused) {
			return;
		}

		// Once play is finished, every column is left one last pop with its up-time
		// cleared, and the boards keep solving.
		if(Effects2.isFinished()) {
			for(NoteLane lane = this.frontBoard.head; lane != null; lane = lane.childLane) {
				BlockState state = lane.blockState;
				if(state.upTime > 0.0F) {
					state.upTime = 0.0F;
				}

				state.popsLeft = 1;
			}

			for(NoteLane lane = this.backBoard.head; lane != null; lane = lane.childLane) {
				BlockState state = lane.blockState;
				if(state.upTime > 0.0F) {
					state.upTime = 0.0F;
				}

				state.popsLeft = 1;
			}

			// After the finish, the boards are solved at the plain delta, not at the doubled step
			// used further down.
			this.frontBoard.solve(delta);
			this.backBoard.solve(delta);
			return;
		}

		// Reached only while play continues, so the spawn timer stops growing once the round is
		// finished.
		PuzzleBoard.spawnTimer += delta;
		progress += progressRate * delta;
		if(progress > 1.0F) {
			progress = 1.0F;
		}

		// Before 10% progress only pattern 0 is enabled, and from 10% to 20% control hands over
		// to pattern 1.
		if(progress < 0.1F) {
			this.patterns[0].cooldown = 0;
			this.patterns[1].cooldown = -1;
		} else if(progress < 0.2F) {
			this.patterns[0].cooldown = -1;
			if(!this.patterns[0].canRun()) {
				this.patterns[1].cooldown = 0;
			}
		} else if(this.patterns[0].cooldown < 0) {
			this.patterns[1].cooldown = -1;
			if(!this.patterns[1].canRun()) {
				this.patterns[0].cooldown = 0;
				this.patterns[1].cooldown = 0;
			}
		}

		// The pick is cleared and recomputed at the mouse position every frame, so a click acts on
		// whatever lane is under the cursor now.
		NoteLane.clearPick();
		this.selectAt(Engine.buffer.mousePos.x, Engine.buffer.mousePos.y);
		// Bit 0 of the buffer flags gates this block, and the block clears it at its end (flags &=
		// -2), so each set bit is acted on only once.
		if(!Effects2.isFinished() && (Engine.buffer.flags & 1) != 0 && NoteLane.pickedLane != null) {
			// attached == 1 takes the reward path, which depends on the cell rank; any other value
			// takes the penalty path.
			if(NoteLane.picked.attached == 1) {
				// Three specific ranks get their own handling; every other rank falls to the last
				// branch, which strips the bead's attachment instead of removing the tail.
				if(NoteLane.picked.cell.rank == 20480) {
					SoundManager.play(SoundManager.spend);
					// The comet starts just above the lane's tail bead (half a cell height plus 8
					// up) and is handed to slot 6 instead of being drawn here.
					Comet comet = new Comet(NoteLane.pickedLane.tailNode.x, NoteLane.pickedLane.tailNode.y - Bead.cellHeight * 0.5F - 8.0F, 75.200005F, 102.4F, 32.0F, 32.0F);
					comet.spin = NoteLane.picked.time;
					comet.speed = 0.0F;
					comet.progress = 1.0F;
					comet.scaleX = 2.0F;
					SlotManager.routeToSlot(comet, 6, true);
					// The tail is unlinked from the lane before release, so the lane no longer
					// holds the released bead.
					Bead tail = NoteLane.pickedLane.tailNode;
					NoteLane.pickedLane.removeNode(tail, true);
					tail.release();
				} else if(NoteLane.picked.cell.rank == 20481) {
					SoundManager.play(SoundManager.pickup);
					NoteLane.pickedLane.tailNode.fade(0.0F);
					Bead tail = NoteLane.pickedLane.tailNode;
					NoteLane.pickedLane.removeNode(tail, true);
					tail.release();
					++bonuses;
					ParticleEffects.spawnPuffs(75.200005F, 62.4F);
				} else if(NoteLane.picked.cell.rank == 20482) {
					SoundManager.play(SoundManager.powerups[0]);
					NoteLane.pickedLane.tailNode.fade(0.0F);
					Bead tail = NoteLane.pickedLane.tailNode;
					NoteLane.pickedLane.removeNode(tail, true);
					tail.release();
					++repairs;
					// A repair adds 15 health, clamped to the level's maxHealth; at 90 of 100
					// health the result is 100, not 105.
					Effects2.health += 15.0F;
					if(Effects2.health > Effects2.current.maxHealth) {
						Effects2.health = Effects2.current.maxHealth;
					}
				} else {
					Bead bead = NoteLane.picked;
					Bitmap bitmap = GameLoader2.resourceLoader.getBitmap(25);
					Rect region = GameLoader2.resourceLoader.getRegion(137).copy();
					float scale = 0.75F;
					// Half of the region at 75% scale; a 64x32 region gives 24 and 12, so the
					// tiles spawn in a 48x24 rectangle centred on the origin and placed 24 to the
					// right of the bead.
					float halfWidth = region.width * scale * 0.5F;
					float halfHeight = region.height * scale * 0.5F;
					SoundManager.play(SoundManager.pickup);
					ParticleEffects.spawnTiles(bitmap, bead.x + halfWidth, bead.y, new Rect((int)(-halfWidth), (int)(-halfHeight), (int)(halfWidth * 2.0F), (int)(halfHeight * 2.0F)), region, 0.0F, 1.0F);
					NoteLane.picked.attachment = null;
					++bonuses;
					ParticleEffects.spawnPuffs(75.200005F, 62.4F);
				}

				// Whichever branch ran, the lane's pops drop to 0 and every bead's attached mark
				// is cleared, so a later click on the same lane takes the penalty path.
				BlockState state = NoteLane.pickedLane.blockState;
				if(state.active && state.upTime > 0.0F) {
					state.upTime = 0.0F;
				}

				state.popsLeft = 0;

				for(Bead node = NoteLane.pickedLane.headNode; node != null; node = node.next) {
					node.attached = 0;
				}
			} else {
				// Health drops by 5 only while it is at least 10, so misses alone never take it
				// below 5, and checkNext's zero-health failure can't come from misses.
				if(Effects2.health >= 10.0F) {
					Effects2.health -= 5.0F;
				}

				SoundManager.play(SoundManager.boom);

				for(Bead node = NoteLane.pickedLane.headNode; node != null; node = node.next) {
					EffectManager.addNode(node.x, node.y, 1.0F, 0.0F);
					node.life = 0.01F;
					node.attached = 0;
				}

				BlockState state = NoteLane.pickedLane.blockState;
				if(state.upTime > 0.0F) {
					state.upTime = 0.0F;
				}

				state.popsLeft = 0;
				++failures;
			}

			Engine.buffer.flags &= -2;
		}

		float step = delta;
		// Above difficulty 1 (Hard) the boards solve at double speed.
		if(LevelManager.difficulty > 1) {
			step = delta * 2.0F;
		}

		this.frontBoard.solve(step);
		this.backBoard.solve(step);
		// Only while play continues: each pattern whose canRun is false chooses a new attack, and
		// then stopAll runs on both.
		if(!Effects2.isFinished()) {
			if(!this.patterns[0].canRun()) {
				this.patterns[0].chooseAttack();
			}

			if(!this.patterns[1].canRun()) {
				this.patterns[1].chooseAttack();
			}

			this.patterns[0].stopAll();
			this.patterns[1].stopAll();
		}
	}

	void render(Graphics2 graphics) {
		// Coins count 10 points and bonuses 5, times the multiplier; 3 bonuses at multiplier 2
		// show 30.
		String text = MathUtil.formatNumber(coins * 10 * Effects2.scoreMultiplier);
		((TextElement)GameLoader2.resourceLoader.getSpriteVariant(55, 354)).setText(text);
		text = MathUtil.formatNumber(bonuses * 5 * Effects2.scoreMultiplier);
		((TextElement)GameLoader2.resourceLoader.getSpriteVariant(55, 356)).setText(text);
		this.backBoard.draw(graphics);
		// Effects are drawn twice, clipped above and then below the back board's top edge, so
		// each band layers against a different board.
		graphics.setClip(0, 0, GameCanvas.screenWidth, (int)this.backBoard.offsetY);
		Effects2.drawEffects(graphics);
		this.frontBoard.draw(graphics);
		graphics.setClip(0, (int)this.backBoard.offsetY, GameCanvas.screenWidth, (int)(GameCanvas.screenHeight - this.backBoard.offsetY));
		Effects2.drawEffects(graphics);
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// Bit 0 of the overlay's flags is set only for this draw and cleared right after it, so
		// the sprite's flags are left as they were.
		SceneNode overlay = GameLoader2.resourceLoader.getSpriteVariant(54, 344);
		overlay.flags |= 1;
		overlay.render(graphics);
		overlay.flags &= -2;
	}

	/**
	 * Picks at (x, y), then narrows the pick when the picked lane holds an attached bead: an
	 * attachment under the point wins, and otherwise the first bead without one is taken.
	 */
	void selectAt(float x, float y) {
		if(Effects2.paused) {
			return;
		}

		if(NoteLane.pairFirst == null && this.frontBoard != null) {
			this.frontBoard.pick(x, y);
		}

		// The back board is tried only while pairFirst is still null after the front board's pick.
		if(NoteLane.pairFirst == null && this.backBoard != null) {
			this.backBoard.pick(x, y);
		}

		if(NoteLane.picked == null) {
			return;
		}

		NoteLane lane = NoteLane.pickedLane;
		Bead hit = null;
		Bead candidate = lane.headNode;

		// only a lane holding an attached bead keeps the selection
		while(candidate != null) {
			if(candidate.attachment == null) {
				candidate = candidate.next;
				continue;
			}

			NoteLane.pickedLane = null;
			NoteLane.pairFirst = null;
			NoteLane.picked = null;
			NoteLane.pairSecond = null;
			hit = candidate;
			break;
		}

		if(hit == null) {
			return;
		}

		// The hit box is region 137 at 75% scale, centred on the bead and raised by half a cell
		// height, the same size update uses for its tile burst.
		for(Bead node = lane.headNode; node != null; node = node.next) {
			if(node.attachment != null) {
				Rect region = GameLoader2.resourceLoader.getRegion(137);
				float scale = 0.75F;
				float width = region.width * scale;
				float height = region.height * scale;
				float left = node.x - width * 0.5F;
				float top = node.y - height * 0.5F - Bead.cellHeight * 0.5F;
				// Left and top edges are inclusive; right and bottom edges are exclusive.
				if(x >= left && y >= top && x < left + width && y < top + height) {
					NoteLane.pickedLane = lane;
					NoteLane.pairFirst = node;
					NoteLane.picked = node;
					NoteLane.pairSecond = null;
					return;
				}
			}
		}

		// No attachment lies under the point, so the first bead without an attachment is chosen;
		// if every bead has one, nothing stays picked.
		for(Bead node = lane.headNode; node != null; node = node.next) {
			if(node.attachment == null) {
				NoteLane.pickedLane = lane;
				NoteLane.pairFirst = node;
				NoteLane.picked = node;
				NoteLane.pairSecond = null;
				break;
			}
		}
	}

	/**
	 * Order matters: the tallies and pattern links are set first, reset releases old boards before
	 * super.start, and the new boards are built only after that.
	 */
	void start(Unit unit) {
		progress = 0.0F;
		progressRate = unit.timer;
		this.patterns[0].parent = this.patterns[1];
		this.patterns[1].parent = this.patterns[0];
		this.patterns[0].cooldown = 0;
		this.patterns[1].cooldown = -1;
		PuzzleBoard.spawnTimer = 0.0F;
		PuzzleBoard.spawnInterval = 20.0F;
		coins = 0;
		bonuses = 0;
		repairs = 0;
		failures = 0;
		escaped = 0;
		NoteLane.capacity = 50;
		this.frontTicks = 0;
		this.backTicks = 0;
		this.mode = 0;
		this.reset();
		super.start(unit);
		GameLoader.flushScreens();
		MathUtil.playBackTimeline(9);
		// The front board's offsetY is 560 * 0.8 = 448 and the back board's is (560 - 280 - 24) *
		// 0.8 = 204.8, which is the edge render clips effects at.
		float boardHeight = 560.0F;
		this.frontBoard = new PuzzleBoard(464.0F, boardHeight * 0.8F, 1.0F);
		this.frontBoard.target = this;
		this.frontBoard.rebuild(unit.height, unit.width);
		this.frontBoard.offsetX = 352.0F;
		this.frontBoard.offsetY = boardHeight * 0.8F;
		// Solving once at zero delta lays the board out before the final offsetX and length are set.
		this.frontBoard.solve(0.0F);
		this.frontBoard.offsetX = 380.80002F;
		this.frontBoard.length = 467.2F;
		this.backBoard = new PuzzleBoard(464.0F, boardHeight, 1.0F);
		this.backBoard.target = this;
		this.backBoard.rebuild(unit.height, unit.width);
		this.backBoard.offsetX = 352.0F;
		this.backBoard.offsetY = (boardHeight - 280.0F - 24.0F) * 0.8F;
		this.backBoard.solve(0.0F);
		this.backBoard.offsetX = 380.80002F;
		this.backBoard.length = 454.4F;

		// Every back-board lane gets scale 0.9; front-board lanes keep their own.
		for(NoteLane lane = this.backBoard.head; lane != null; lane = lane.childLane) {
			lane.scale = 0.9F;
		}

		this.patterns[0].owner = this.frontBoard;
		this.patterns[1].owner = this.backBoard;
		GridCache.renderAll();
		TextLayout layout = unit.getOwner();

		// Negative glyph ids are skipped, so findById is only called for ids of 0 and up.
		for(int index = 0; index < layout.getGlyphCount(); ++index) {
			int id = layout.getGlyphId(index);
			if(id >= 0) {
				GridCache.setState(id, 300);
				GridCache.findById(id).assignOwner();
			}
		}

		LevelManager.showPanel(-1);
		LevelManager.showPanel(53);
		MathUtil.playFrontTimeline(3);
	}

	/**
	 * Returns true when the round moves on: finish once play is finished, fail earlier only when
	 * health is exactly 0, and false whenever canProceed says no.
	 */
	boolean checkNext() {
		if(!Effects2.canProceed()) {
			return false;
		} else if(!Effects2.isFinished()) {
			if(Effects2.health == 0.0F) {
				this.fail();
				return true;
			} else {
				return false;
			}
		} else {
			this.finish();
			return true;
		}
	}
}
