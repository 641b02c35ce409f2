/**
 * A rope of columns (NoteLanes) holding blocks; each column carries its blockState, and
 * bit i of a mask means the i-th column.
 */
class PuzzleBoard extends Rope {

  /**
   * Seconds counted toward the next clock bonus; once it reaches spawnInterval, dropBlocks resets
   * it to zero and gives one column a clock.
   */
  static float spawnTimer = 0.0f;
  static float spawnInterval = 5.0f;

  /**
   * autoResolve starts false here; solve calls the base rope's solve itself after moving the
   * columns.
   */
  PuzzleBoard(float posX, float posY, float width) {
    super(posX, posY, width);
    this.autoResolve = false;
  }



   /**
    * Every column rebuilt here starts unlinked and undamped, so dropBlocks can set it active.
    */
   void rebuild(int pLeft, int pRight) {
      // The base rebuild runs first so the columns exist before each one gets its damping and
      // block state.
      super.rebuild(pLeft, pRight);
      // Give each column a fresh block state
      NoteLane col = this.head;
      while (col != null) {
        col.damping = 0.0f;
        col.blockState = new BlockState();
        col = col.childLane;
      }
      return;
  }



   /**
    * Per column: an active block first waits for its delay to run out, then bounces while upTime
    * lasts, then slides up off the board and counts down popsLeft; the board's own solve runs last.
    */
   boolean solve(float pDt) {
      NoteLane col = this.head;

      // colIdx is the current column's bit position, used when searching other columns' masks for
      // this one.
      int colIdx = 0;
      while (col != null) {
        BlockState state = col.blockState;
        // A column with no nodes is marked inactive, so none of the phases below touch it.
        if (col.headNode == null) {
          state.active = false;
        } else if (state.active) {
          boolean allAttached = true;
          // A linked column blocks this one while it is still active with both timers left.
          if (state.mask != 0) {
            // bitCount bounds the scan: the loop stops after passing as many set bits as the mask
            // holds, so b never goes past the highest one. Example: mask 5 checks columns 0 and 2,
            // then stops.
            int bitCount = MathUtil.bitCount(state.mask);
            int b = 0;
            while (bitCount > 0) {
              if ((state.mask & 1 << b) != 0) {
                NoteLane linked = this.laneAt(b);
                BlockState linkedState = linked.blockState;
                if (linkedState.active && (linkedState.delay >= 0.0f && linkedState.upTime >= 0.0f)) {
                  allAttached = false;
                  break;
                }
                bitCount--;
              }
              b++;
            }
          }
          if (allAttached) {
            // Phase one: the delay counts down by pDt and nothing moves yet.
            if (state.delay > 0.0f) {
              state.delay = state.delay - pDt;
            } else if (state.upTime > 0.0f) {
              col.topOffset = col.topOffset - state.velocity * pDt;
              state.velocity = state.velocity + 100.0f;
              // thudPending is set only by BlockState's constructor, so the sound plays once per
              // state object; neither reset nor dropBlocks sets it again.
              if (state.thudPending) {
                SoundManager.play(SoundManager.thud);
                state.thudPending = false;
              }
              // At zero the block rebounds at a quarter of its speed in the opposite direction and
              // stops below 65. Example: 400 becomes -100, while 200 becomes -50, which is zeroed.
              if (col.topOffset < 0.0f) {
                col.topOffset = 0.0f;
                state.velocity = state.velocity * -0.25f;
                if (MathUtil.abs(state.velocity) < 65.0f) {
                  state.velocity = 0.0f;
                }
              }
              state.upTime = state.upTime - pDt;
              // Looks for a node marked attached, as createChain marks its bonus nodes; if this
              // column has none, the search moves to linked columns.
              Bead n = col.headNode;
              while (n != null && n.attached == 0) {
                n = n.next;
              }
              if (n == null) {
                // Finds another column whose mask holds this column's bit, that is, one linked to
                // it.
                NoteLane other = this.head;
                BlockState otherState = null;
                while (other != null) {
                  if (other != col) {
                    otherState = other.blockState;
                    if ((otherState.mask & 1 << colIdx) != 0) break;
                  }
                  other = other.childLane;
                }
                // If a linked column exists and none of the columns in its mask, among the first
                // six, has an attached node, upTime drains three times as fast: pDt above plus 2
                // times pDt here.
                if (other != null) {
                  int bit = 0;
                  while (bit < 6) {
                    if ((otherState.mask & 1 << bit) != 0) {
                      n = this.laneAt(bit).headNode;
                      while (n != null && n.attached == 0) {
                        n = n.next;
                      }
                      if (n != null) break;
                    }
                    bit++;
                  }
                  if (bit == 6) state.upTime = state.upTime - pDt * 2.0f;
                }
              }
            } else if (col.headNode == null || col.headNode != null && (col.headNode.flags & 32768) == 0) {
              col.topOffset = col.topOffset - state.velocity * pDt;
              state.velocity = state.velocity - 100.0f;
              // The limit is half a cell past the column's full node height. Example: cellHeight
              // 40, scale 1 and 3 nodes give 140.
              if (col.topOffset > Bead.cellHeight * col.scale * (col.nodeCount + 0.5f)) {
                col.topOffset = Bead.cellHeight * col.scale * (col.nodeCount + 0.5f);
                // Each time the limit is reached one pop is spent; at zero or below the column
                // deactivates and releases all its nodes, otherwise it restarts from nextDelay and
                // upTimeStart with velocity 0.
                state.popsLeft--;
                if (state.popsLeft <= 0) {
                  state.active = false;
                  boolean targetEscaped = false;
                  Bead linked;
                  while (col.headNode != null) {
                    // An attached node whose cell rank isn't 20480 marks the column as escaped.
                    if (col.headNode.attached != 0 && col.headNode.cell.rank != 20480) {
                      targetEscaped = true;
                    }
                    linked = col.headNode.next;
                    col.headNode.release();
                    col.headNode = linked;
                  }
                  col.nodeCount = 0;
                  col.tailNode = null;
                  // The escape counter goes up only when popsLeft lands exactly on 0 and Effects2
                  // reports disabled.
                  if (state.popsLeft == 0 && targetEscaped && !Effects2.isEnabled()) {
                    BattleScreen.escaped++;
                  }
                } else {
                  state.delay = state.nextDelay;
                  state.upTime = state.upTimeStart;
                  state.velocity = 0.0f;
                }
              }
            }
          }
        }
        col = col.childLane;
        colIdx++;
      }
      // Bottom offsets step down from the last column back to the first: the tail gets 0, its
      // parent -2.5, the next -5, and so on.
      float accumY = 0;
      col = this.tail;
      while (col != null) {
        col.bottomOffset = accumY;
        accumY = accumY - 2.5f;
        col = col.parentLane;
      }
      // The base rope's solve runs only after every column's offsets are set, and solve then
      // returns true.
      super.solve(pDt);

      return true;
  }



   /**
    * Clipped to the board's top edge; NoteLane's pick statics are saved and put back so
    * drawing the base rope leaves them unchanged.
    */
   void draw(Graphics2 pG) {
      pG.setClip(0, 0, GameCanvas.screenWidth, (int)this.offsetY);
      Bead savedPairFirst = NoteLane.pairFirst;
      Bead savedPairSecond = NoteLane.pairSecond;
      NoteLane savedPickedLane = NoteLane.pickedLane;
      Rope savedPickedRope = NoteLane.pickedRope;
      super.draw(pG);
      // Marker bitmap 25 and region 137 are drawn over each node whose attachment has index 2.
      Bitmap markerImage = GameLoader2.resourceLoader.getBitmap(25);
      Rect region = GameLoader2.resourceLoader.getRegion(137);
      NoteLane col = this.head;
      while (col != null) {
        Bead node = col.headNode;
        while (node != null) {
          if (node.attachment != null && node.attachment.index == 2) {
            // The marker is drawn at 75% of the region, centred on the node and raised by half a
            // cell. Example: a 40x40 region draws 30x30, starting 15 left of node.x.
            float scl = 0.75f;
            float drawWidth = region.width * scl;
            float drawHeight = region.height * scl;
            float drawX = node.x - drawWidth * 0.5f;
            float drawY = node.y - drawHeight * 0.5f - Bead.cellHeight * 0.5f;
            pG.drawImage(markerImage, (int)drawX, (int)drawY, (int)(drawX + drawWidth), (int)(drawY + drawHeight), region.left, region.top, region.left + region.width, region.top + region.height);
            // The picked node gets a second half-alpha pass; the bitmap's alpha mode is put
            // back afterwards.
            if (node == NoteLane.picked) {
              int savedAlphaMode = markerImage.alphaMode;
              markerImage.alphaMode = 4;
              pG.setAlpha(0.5f);
              pG.drawImage(markerImage, (int)drawX, (int)drawY, (int)(drawX + drawWidth), (int)(drawY + drawHeight), region.left, region.top, region.left + region.width, region.top + region.height);
              pG.setAlpha(255);
              markerImage.alphaMode = savedAlphaMode;
            }
          }
          node = node.next;
        }
        col = col.childLane;
      }
      // The saved pick statics go back only after the markers are drawn, which also reads
      // NoteLane.picked.
      NoteLane.pairFirst = savedPairFirst;
      NoteLane.pairSecond = savedPairSecond;
      NoteLane.pickedLane = savedPickedLane;
      NoteLane.pickedRope = savedPickedRope;
      // The clip goes back to the full screen for whatever is drawn next.
      pG.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      return;
  }



   /**
    * A maxHeads up to 2 gives no block, which createChain then dereferences.
    */
   CellGrid pickBlockType(int maxHeads) {
      if (maxHeads <= 2) {
          return null;
      }
      CellGrid blockType = null;
      while (blockType == null) {
          // Draws from 12288-12297, skipping 12296, whose block is 2 wide, and retries until the
          // block type fits maxHeads and has a time limit; with no such type the loop never ends.
          int typeId = Engine.randomIntUpTo(10) + 12288;
          if (typeId >= 12296) {
              typeId++;
          }
          blockType = GridCache.findById(typeId);
          if (blockType.rows > maxHeads || blockType.timeLimit == 0) {
              blockType = null;
          }
      }
      return blockType;
  }



   /**
    * Builds a detached list of nodes: a block column plus an optional bonus. bonusKind >0 adds a
    * clock, <0 always adds a target, coin or spark, 0 adds one half the time. The list is then
    * taken out of the temporary lane.
    */
   Bead createChain(int maxHeads, int bonusKind, BlockState blockState) {
      // A temporary lane collects the block's cells and any bonus; rows are inserted from the last
      // row down to row 0.
      NoteLane column = new NoteLane();

      CellGrid blockType = this.pickBlockType(maxHeads);

      for (int n = blockType.rows - 1; n >= 0; --n) {
          GlowSprite cellHead = new GlowSprite(blockType.getCell(0, n), false);
          column.insertNode(cellHead, 0.0f, 1.0E-4f, false);
      }
      // With bonusKind 0 the odds overall are: target 28.1%, coin 9.4%, spark 12.5%, nothing 50%;
      // with a negative kind the first three double to 56.25%, 18.75% and 25%.
      if (bonusKind > 0) {
          CellGrid grid = GridCache.findById(20482);
          Bead bonus = new GlowSprite(grid.getCell(0, 0), false);
          bonus.attached = 1;
          column.insertNode(bonus, 0.0f, 1.0E-4f, false);
      } else if (bonusKind < 0 || Engine.nextFloat() < 0.5f) {
          if (Engine.nextFloat() < 0.75f) {
              if (Engine.nextFloat() < 0.75f) {
                  CellGrid grid = GridCache.findById(20481);
                  Bead bonus = new GlowSprite(grid.getCell(0, 0), false);
                  bonus.attached = 1;
                  column.insertNode(bonus, 0.0f, 1.0E-4f, false);
              } else {
                  CellGrid grid = GridCache.findById(20480);
                  Bead bonus = new GlowSprite(grid.getCell(0, 0), false);
                  bonus.attached = 1;
                  column.insertNode(bonus, 0.0f, 1.0E-4f, false);
              }
          } else {
              // The spark adds no node: it marks one of the block's own nodes, found by walking
              // index steps from the head.
              int index = Engine.randomIntUpTo(blockType.rows);
              Bead node = column.headNode;
              while (node != null && index > 0) {
                  node = node.next;
                  index--;
              }
              node.attached = 1;
              node.attachment = new Spark(2);
          }
      }
      if (column.headNode == null) {
          return null;
      }
      // Every node but the last gets flag 1 and every node but the first gets flag 2, so the flags
      // record which neighbours a node has.
      Bead prev = column.headNode;
      while (prev.next != null) {
          prev.flags |= 1;
          prev = prev.next;
      }
      Bead next = column.tailNode;
      while (next.prev != null) {
          next.flags |= 2;
          next = next.prev;
      }
      // Clearing the lane's head and tail hands the list to the caller, which inserts it into a
      // real column.
      Bead node = column.headNode;
      column.headNode = null;
      column.tailNode = null;
      return node;
  }



   /**
    * Refills each column whose bit is in pMask and starts it. When the spawn timer is due,
    * one random column gets a clock bonus.
    */
   void dropBlocks(int pMask) {
      int columnIndex = 0;
      int clockColumn = -1;
      int bonusId = 0;
      // The timer is checked once per call, so at most one column gets a clock each time.
      if (spawnTimer >= spawnInterval) {
          spawnTimer = 0.0f;
          clockColumn = Engine.randomIntUpTo(this.count);
          bonusId = 20482;
      }
      NoteLane column = this.head;
      int bit = 1;

      while (column != null) {
          BlockState blockState = column.blockState;
          // bit walks 1, 2, 4 and so on alongside the columns, so bit i of pMask selects column i.
          // Example: pMask 5 refills columns 0 and 2.
          if ((pMask & bit) != 0) {
              Bead node = column.headNode;
              // The old nodes are released and the column emptied before new ones go in.
              while (column.headNode != null) {
                  node = column.headNode.next;
                  column.headNode.release();
                  column.headNode = node;
              }
              column.nodeCount = 0;
              column.tailNode = null;
              // New blocks are built only when Effects2.current.x holds this exact value;
              // otherwise the column stays empty and the activation check below skips it.
              if (Effects2.current.x == 1073741825) {
                  if (bonusId > 0 && clockColumn == columnIndex) {
                      Bead chain = this.createChain(4, bonusId, blockState);
                      column.insertNode(chain, 0.0f, 1.0E-4f, false);
                  } else if (blockState.hasMask) {
                      Bead chain = this.createChain(4, -1, blockState);
                      column.insertNode(chain, 0.0f, 1.0E-4f, false);
                  } else {
                      Bead chain = this.createChain(4, 0, blockState);
                      column.insertNode(chain, 0.0f, 1.0E-4f, false);
                  }
              }
              blockState.active = false;
              blockState.velocity = 0.0f;
              // topOffset starts at nodeCount plus 1.5 cells, one cell past the limit where phase
              // three's slide stops.
              column.topOffset = Bead.cellHeight * column.scale * (column.nodeCount + 1.5f);
              column.originX = column.leftOffset + this.offsetX;
              column.originY = column.topOffset + column.bottomOffset + this.offsetY;
              column.update(0.0f, false);
              // Only an undamped column that has nodes starts active, with a delay of 0.5 plus a
              // random amount up to 0.5, velocity 3 and an upTime of 2.
              if (column.damping == 0.0f && column.headNode != null) {
                  blockState.active = true;
                  blockState.delay = 0.5f + Engine.randomFloatUpTo(0.5f);
                  blockState.velocity = 3.0f;
                  blockState.upTime = 2.0f;
              }
          }
          bit <<= 1;
          column = column.childLane;
          ++columnIndex;
      }
  }



   /**
    * Bit i is set when column i is active.
    */
   int getActiveMask() {
      // Example: columns 0 and 3 active give 9.
      int mask = 0;
      NoteLane column = this.head;
      int bit = 1;

      while (column != null) {
          BlockState blockState = column.blockState;
          if (blockState.active) {
              mask |= bit;
          }
          bit <<= 1;
          column = column.childLane;
      }
      return mask;
  }
}
