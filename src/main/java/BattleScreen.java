public class BattleScreen extends Effects2 {
	/**
	 * The two attack patterns point at each other as parent in start(). Their cooldowns of 0 and
	 * -1 gate which one runs as progress rises.
	 */
	AttackPattern[] lanes = new AttackPattern[]{new AttackPattern(), new AttackPattern()};
	PuzzleBoard leftBoard;
	PuzzleBoard rightBoard;
	int leftTicks = 0;
	int rightTicks = 0;
	int mode;
	static float progress = 0.0F;
	static float progressRate = 0.0F;
	static int coins;
	static int bonuses;
	static int repairs;
	static int failures;
	static int stage;
	static int hits = 0;

	BattleScreen() {
		this.leftBoard = null;
		this.rightBoard = null;
	}

	void reset() {
		this.leftTicks = 0;
		this.rightTicks = 0;
		if(this.leftBoard != null) {
			this.leftBoard.release();
			this.leftBoard = null;
		}

		if(this.rightBoard != null) {
			this.rightBoard.release();
			this.rightBoard = null;
		}

	}

	void update(float delta) {
		if(Effects2.fadeTime > 0.0F) {
			return;
		}

		if(Effects2.paused) {
			return;
		}

		// Once play is finished, every lane's painter is forced into mode 1 with its timer
		// cleared, and the boards keep solving.
		if(Effects2.isFinished()) {
			for(NoteLane lane = this.leftBoard.head; lane != null; lane = lane.childLane) {
				BlockState state = lane.painter;
				if(state.savedY > 0.0F) {
					state.savedY = 0.0F;
				}

				state.stage = 1;
			}

			for(NoteLane lane = this.rightBoard.head; lane != null; lane = lane.childLane) {
				BlockState state = lane.painter;
				if(state.savedY > 0.0F) {
					state.savedY = 0.0F;
				}

				state.stage = 1;
			}

			this.leftBoard.solve(delta);
			this.rightBoard.solve(delta);
			return;
		}

		PuzzleBoard.spawnTimer += delta;
		progress += progressRate * delta;
		if(progress > 1.0F) {
			progress = 1.0F;
		}

		// Before 10% progress only lane 0 is enabled, and from 10% to 20% control hands over to
		// lane 1.
		if(progress < 0.1F) {
			this.lanes[0].cooldown = 0;
			this.lanes[1].cooldown = -1;
		} else if(progress < 0.2F) {
			this.lanes[0].cooldown = -1;
			if(!this.lanes[0].canRun()) {
				this.lanes[1].cooldown = 0;
			}
		} else if(this.lanes[0].cooldown < 0) {
			this.lanes[1].cooldown = -1;
			if(!this.lanes[1].canRun()) {
				this.lanes[0].cooldown = 0;
				this.lanes[1].cooldown = 0;
			}
		}

		NoteLane.clearPools();
		this.selectAt(Engine.buffer.mousePos.x, Engine.buffer.mousePos.y);
		// Bit 0 of the buffer flags is a pending press. It is cleared at the end of this block so
		// the press is handled once.
		if(!Effects2.isFinished() && (Engine.buffer.flags & 1) != 0 && NoteLane.sharedLane != null) {
			if(NoteLane.poolFirst.attached == 1) {
				if(NoteLane.poolFirst.cell.rank == 20480) {
					SoundManager.play(SoundManager.spend);
					Comet comet = new Comet(NoteLane.sharedLane.tailNode.x, NoteLane.sharedLane.tailNode.y - Bead.cellHeight * 0.5F - 8.0F, 75.200005F, 102.4F, 32.0F, 32.0F);
					comet.spin = NoteLane.poolFirst.time;
					comet.speed = 0.0F;
					comet.progress = 1.0F;
					comet.scaleX = 2.0F;
					SlotManager.routeToSlot(comet, 6, true);
					Bead tail = NoteLane.sharedLane.tailNode;
					NoteLane.sharedLane.removeNode(tail, true);
					tail.release();
				} else if(NoteLane.poolFirst.cell.rank == 20481) {
					SoundManager.play(SoundManager.pickup);
					NoteLane.sharedLane.tailNode.fade(0.0F);
					Bead tail = NoteLane.sharedLane.tailNode;
					NoteLane.sharedLane.removeNode(tail, true);
					tail.release();
					++bonuses;
					ParticleEffects.spawnPuffs(75.200005F, 62.4F);
				} else if(NoteLane.poolFirst.cell.rank == 20482) {
					SoundManager.play(SoundManager.powerups[0]);
					NoteLane.sharedLane.tailNode.fade(0.0F);
					Bead tail = NoteLane.sharedLane.tailNode;
					NoteLane.sharedLane.removeNode(tail, true);
					tail.release();
					++repairs;
					Effects2.health += 15.0F;
					if(Effects2.health > Effects2.current.maxHealth) {
						Effects2.health = Effects2.current.maxHealth;
					}
				} else {
					Bead bead = NoteLane.poolFirst;
					Bitmap bitmap = GameLoader2.resourceLoader.getBitmap(25);
					Rect region = GameLoader2.resourceLoader.getRegion(137).copy();
					float scale = 0.75F;
					float halfWidth = (float)region.width * scale * 0.5F;
					float halfHeight = (float)region.height * scale * 0.5F;
					SoundManager.play(SoundManager.pickup);
					ParticleEffects.spawnTiles(bitmap, bead.x + halfWidth, bead.y, new Rect((int)(-halfWidth), (int)(-halfHeight), (int)(halfWidth * 2.0F), (int)(halfHeight * 2.0F)), region, 0.0F, 1.0F);
					NoteLane.poolFirst.attachment = null;
					++bonuses;
					ParticleEffects.spawnPuffs(75.200005F, 62.4F);
				}

				BlockState state = NoteLane.sharedLane.painter;
				if(state.falling && state.savedY > 0.0F) {
					state.savedY = 0.0F;
				}

				state.stage = 0;

				for(Bead node = NoteLane.sharedLane.headNode; node != null; node = node.next) {
					node.attached = 0;
				}
			} else {
				// The health penalty only applies while health is at least 10, so a miss never
				// takes health below 5.
				if(Effects2.health >= 10.0F) {
					Effects2.health -= 5.0F;
				}

				SoundManager.play(SoundManager.boom);

				for(Bead node = NoteLane.sharedLane.headNode; node != null; node = node.next) {
					EffectManager.addNode(node.x, node.y, 1.0F, 0.0F);
					node.life = 0.01F;
					node.attached = 0;
				}

				BlockState state = NoteLane.sharedLane.painter;
				if(state.savedY > 0.0F) {
					state.savedY = 0.0F;
				}

				state.stage = 0;
				++failures;
			}

			Engine.buffer.flags &= -2;
		}

		float step = delta;
		// After stage 1 the boards solve at double speed.
		if(LevelManager.stage > 1) {
			step = delta * 2.0F;
		}

		this.leftBoard.solve(step);
		this.rightBoard.solve(step);
		if(!Effects2.isFinished()) {
			if(!this.lanes[0].canRun()) {
				this.lanes[0].chooseAttack();
			}

			if(!this.lanes[1].canRun()) {
				this.lanes[1].chooseAttack();
			}

			this.lanes[0].stopAll();
			this.lanes[1].stopAll();
		}
	}

	void render(Graphics2 graphics) {
		String text = MathUtil.formatNumber(coins * 10 * Effects2.scoreMultiplier);
		((TextElement)GameLoader2.resourceLoader.getSpriteVariant(55, 354)).setText(text);
		text = MathUtil.formatNumber(bonuses * 5 * Effects2.scoreMultiplier);
		((TextElement)GameLoader2.resourceLoader.getSpriteVariant(55, 356)).setText(text);
		this.rightBoard.draw(graphics);
		// Effects are drawn twice, clipped above and then below the right board's top edge, so
		// each band layers against a different board.
		graphics.setClip(0, 0, GameCanvas.screenWidth, (int)this.rightBoard.offsetY);
		Effects2.drawEffects(graphics);
		this.leftBoard.draw(graphics);
		graphics.setClip(0, (int)this.rightBoard.offsetY, GameCanvas.screenWidth, (int)((float)GameCanvas.screenHeight - this.rightBoard.offsetY));
		Effects2.drawEffects(graphics);
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		SceneNode overlay = GameLoader2.resourceLoader.getSpriteVariant(54, 344);
		overlay.flags |= 1;
		overlay.render(graphics);
		overlay.flags &= -2;
	}

	void selectAt(float x, float y) {
		if(Effects2.paused) {
			return;
		}

		if(NoteLane.poolSecond == null && this.leftBoard != null) {
			this.leftBoard.pick(x, y);
		}

		if(NoteLane.poolSecond == null && this.rightBoard != null) {
			this.rightBoard.pick(x, y);
		}

		if(NoteLane.poolFirst == null) {
			return;
		}

		NoteLane lane = NoteLane.sharedLane;
		Bead hit = null;
		Bead candidate = lane.headNode;

		// only a lane holding an attached bead keeps the selection
		while(candidate != null) {
			if(candidate.attachment == null) {
				candidate = candidate.next;
				continue;
			}

			NoteLane.sharedLane = null;
			NoteLane.poolSecond = null;
			NoteLane.poolFirst = null;
			NoteLane.poolThird = null;
			hit = candidate;
			break;
		}

		if(hit == null) {
			return;
		}

		for(Bead node = lane.headNode; node != null; node = node.next) {
			if(node.attachment != null) {
				Rect region = GameLoader2.resourceLoader.getRegion(137);
				float scale = 0.75F;
				float width = (float)region.width * scale;
				float height = (float)region.height * scale;
				float left = node.x - width * 0.5F;
				float top = node.y - height * 0.5F - Bead.cellHeight * 0.5F;
				if(x >= left && y >= top && x < left + width && y < top + height) {
					NoteLane.sharedLane = lane;
					NoteLane.poolSecond = node;
					NoteLane.poolFirst = node;
					NoteLane.poolThird = null;
					return;
				}
			}
		}

		for(Bead node = lane.headNode; node != null; node = node.next) {
			if(node.attachment == null) {
				NoteLane.sharedLane = lane;
				NoteLane.poolSecond = node;
				NoteLane.poolFirst = node;
				NoteLane.poolThird = null;
				break;
			}
		}
	}

	void start(Unit unit) {
		progress = 0.0F;
		progressRate = unit.timer;
		this.lanes[0].parent = this.lanes[1];
		this.lanes[1].parent = this.lanes[0];
		this.lanes[0].cooldown = 0;
		this.lanes[1].cooldown = -1;
		PuzzleBoard.spawnTimer = 0.0F;
		PuzzleBoard.spawnInterval = 20.0F;
		coins = 0;
		bonuses = 0;
		repairs = 0;
		failures = 0;
		stage = 0;
		NoteLane.capacity = 50;
		this.leftTicks = 0;
		this.rightTicks = 0;
		this.mode = 0;
		this.reset();
		super.start(unit);
		GameLoader.flushScreens();
		MathUtil.playBackTimeline(9);
		float boardHeight = 560.0F;
		this.leftBoard = new PuzzleBoard(464.0F, boardHeight * 0.8F, 1.0F);
		this.leftBoard.target = this;
		this.leftBoard.rebuild(unit.height, unit.width);
		this.leftBoard.offsetX = 352.0F;
		this.leftBoard.offsetY = boardHeight * 0.8F;
		// Solving once at zero delta lays the board out before the final offsetX and length are set.
		this.leftBoard.solve(0.0F);
		this.leftBoard.offsetX = 380.80002F;
		this.leftBoard.length = 467.2F;
		this.rightBoard = new PuzzleBoard(464.0F, boardHeight, 1.0F);
		this.rightBoard.target = this;
		this.rightBoard.rebuild(unit.height, unit.width);
		this.rightBoard.offsetX = 352.0F;
		this.rightBoard.offsetY = (boardHeight - 280.0F - 24.0F) * 0.8F;
		this.rightBoard.solve(0.0F);
		this.rightBoard.offsetX = 380.80002F;
		this.rightBoard.length = 454.4F;

		for(NoteLane lane = this.rightBoard.head; lane != null; lane = lane.childLane) {
			lane.scale = 0.9F;
		}

		this.lanes[0].owner = this.leftBoard;
		this.lanes[1].owner = this.rightBoard;
		GridCache.renderAll();
		TextLayout layout = unit.getOwner();

		for(int index = 0; index < layout.getGlyphCount(); ++index) {
			int id = layout.getGlyphId(index);
			if(id >= 0) {
				GridCache.setState(id, 300);
				GridCache.findById(id).assignOwner();
			}
		}

		LevelManager.closeLevel(-1);
		LevelManager.closeLevel(53);
		MathUtil.playFrontTimeline(3);
	}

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
