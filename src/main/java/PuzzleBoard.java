/**
 * A rope of columns (NoteLanes) holding blocks; each column carries a BlockState in painter, and
 * bit i of a mask means the i-th column.
 */
class PuzzleBoard extends Rope {

  static float spawnTimer = 0.0f;
  static float spawnInterval = 5.0f;

  PuzzleBoard(float posX, float posY, float width) {
    super(posX, posY, width);
    this.autoResolve = false;
  }



   /**
    * Every column rebuilt here starts unlinked and undamped, so dropBlocks can set it falling.
    */
   void rebuild(int pLeft, int pRight) {
      super.rebuild(pLeft, pRight);
      // Give each column a fresh block state
      NoteLane col = this.head;
      while (col != null) {
        col.damping = 0.0f;
        col.painter = new BlockState();
        col = col.childLane;
      }
      return;
  }



   /**
    * Per column: a falling block first waits for positionX to run out, then bounces while savedY
    * lasts, then slides up off the board and counts down stage; the board's own solve runs last.
    */
   boolean solve(float pDt) {
      NoteLane col = this.head;

      int colIdx = 0;
      while (col != null) {
        BlockState state = col.painter;
        if (col.headNode == null) {
          state.falling = false;
        } else if (state.falling) {
          boolean allAttached = true;
          // A linked column blocks this one while it is still falling with both delays left.
          if (state.mask != 0) {
            int bitCount = MathUtil.bitCount(state.mask);
            int b = 0;
            // Goes through bits until every set bit has been seen; bits above the highest set one
            // are never checked.
            while (bitCount > 0) {
              if ((state.mask & 1 << b) != 0) {
                NoteLane linked = this.laneAt(b);
                BlockState linkedState = linked.painter;
                if (linkedState.falling && (linkedState.positionX >= 0.0f && linkedState.savedY >= 0.0f)) {
                  allAttached = false;
                  break;
                }
                bitCount--;
              }
              b++;
            }
          }
          if (allAttached) {
            if (state.positionX > 0.0f) {
              state.positionX = state.positionX - pDt;
            } else if (state.savedY > 0.0f) {
              col.topOffset = col.topOffset - state.velocity * pDt;
              state.velocity = state.velocity + 100.0f;
              if (state.enabled) {
                SoundManager.play(SoundManager.thud);
                state.enabled = false;
              }
              if (col.topOffset < 0.0f) {
                col.topOffset = 0.0f;
                // Reverses the bounce at a quarter of its speed and stops it below 65, e.g. -200
                // becomes 50, which stops.
                state.velocity = state.velocity * -0.25f;
                if (MathUtil.abs(state.velocity) < 65.0f) {
                  state.velocity = 0.0f;
                }
              }
              state.savedY = state.savedY - pDt;
              Bead n = col.headNode;
              // With no attached node left in this column, the column that links to it is checked
              // instead.
              while (n != null && n.attached == 0) {
                n = n.next;
              }
              if (n == null) {
                NoteLane other = this.head;
                BlockState otherState = null;
                while (other != null) {
                  if (other != col) {
                    otherState = other.painter;
                    if ((otherState.mask & 1 << colIdx) != 0) break;
                  }
                  other = other.childLane;
                }
                if (other != null) {
                  int bit = 0;
                  // Only six mask bits are scanned, so at most six columns can be linked.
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
                  // When no linked column has an attached node, the bounce ends twice as fast.
                  if (bit == 6) state.savedY = state.savedY - pDt * 2.0f;
                }
              }
            } else if (col.headNode == null || col.headNode != null && (col.headNode.flags & 32768) == 0) {
              col.topOffset = col.topOffset - state.velocity * pDt;
              state.velocity = state.velocity - 100.0f;
              // Clamps half a cell above the full stack, e.g. 3 nodes at cellSize 40, scale 1
              // gives 140.
              if (col.topOffset > Bead.cellHeight * col.scale * ((float)col.nodeCount + 0.5f)) {
                col.topOffset = Bead.cellHeight * col.scale * ((float)col.nodeCount + 0.5f);
                state.stage--;
                // On the last stage the nodes are freed and the column emptied; the stage counter
                // only advances when the count ends exactly at 0 and an attached non-coin node was
                // present.
                if (state.stage <= 0) {
                  state.falling = false;
                  boolean coinCollected = false;
                  Bead linked;
                  while (col.headNode != null) {
                    if (col.headNode.attached != 0 && col.headNode.cell.rank != 20480) {
                      coinCollected = true;
                    }
                    linked = col.headNode.next;
                    col.headNode.release();
                    col.headNode = linked;
                  }
                  col.nodeCount = 0;
                  col.tailNode = null;
                  if (state.stage == 0 && coinCollected && !Effects2.isEnabled()) {
                    BattleScreen.stage++;
                  }
                } else {
                  // When stages remain, both delays are restored for the next drop.
                  state.positionX = state.targetY;
                  state.savedY = state.startY;
                  state.velocity = 0.0f;
                }
              }
            }
          }
        }
        col = col.childLane;
        colIdx++;
      }
      float accumY = 0;
      // Goes from the tail back to the head, lowering each column 2.5 more than the one after it,
      // e.g. 0, -2.5, -5.
      col = this.tail;
      while (col != null) {
        col.bottomOffset = accumY;
        accumY = accumY - 2.5f;
        col = col.parentLane;
      }
      super.solve(pDt);

      return true;
  }



   /**
    * Clipped to the board's top edge; the shared NoteLane statics are saved and put back so
    * drawing the base rope leaves them unchanged.
    */
   void draw(Graphics2 pG) {
      pG.setClip(0, 0, GameLoader.applet.screenWidth, (int)this.offsetY);
      Bead svPoolSecond = NoteLane.poolSecond;
      Bead svPoolThird = NoteLane.poolThird;
      NoteLane svSharedLane = NoteLane.sharedLane;
      Rope svSharedSession = NoteLane.sharedSession;
      super.draw(pG);
      Bitmap gridSize = GameLoader2.resourceLoader.getBitmap(25);
      Rect region = GameLoader2.resourceLoader.getRegion(137);
      NoteLane col = this.head;
      while (col != null) {
        Bead node = col.headNode;
        while (node != null) {
          // Spark index 2 marks a node that gets an extra marker drawn at 75% size, half a cell
          // above the node.
          if (node.attachment != null && node.attachment.index == 2) {
            float scl = 0.75f;
            float drawWidth = (float)region.width * scl;
            float drawHeight = (float)region.height * scl;
            float drawX = node.x - drawWidth * 0.5f;
            float drawY = node.y - drawHeight * 0.5f - Bead.cellHeight * 0.5f;
            pG.drawImage(gridSize, (int)drawX, (int)drawY, (int)(drawX + drawWidth), (int)(drawY + drawHeight), region.left, region.top, region.left + region.width, region.top + region.height);
            // The pool's first node gets a second half-alpha pass; the bitmap's alpha mode is put
            // back afterwards.
            if (node == NoteLane.poolFirst) {
              int savedAlphaMode = gridSize.alphaMode;
              gridSize.alphaMode = 4;
              pG.setAlpha(0.5f);
              pG.drawImage(gridSize, (int)drawX, (int)drawY, (int)(drawX + drawWidth), (int)(drawY + drawHeight), region.left, region.top, region.left + region.width, region.top + region.height);
              pG.setAlpha(255);
              gridSize.alphaMode = savedAlphaMode;
            }
          }
          node = node.next;
        }
        col = col.childLane;
      }
      NoteLane.poolSecond = svPoolSecond;
      NoteLane.poolThird = svPoolThird;
      NoteLane.sharedLane = svSharedLane;
      NoteLane.sharedSession = svSharedSession;
      pG.setClip(0, 0, GameLoader.applet.screenWidth, GameLoader.applet.screenHeight);
      return;
  }



   /**
    * Stages up to 2 give no block, which createChain then dereferences.
    */
   CellGrid pickBlockType(int stage) {
      if (stage <= 2) {
          return null;
      }
      CellGrid blockType = null;
      while (blockType == null) {
          // Draws from 12288-12297, skipping 12296, whose block is 2 wide, and retries until the
          // block type fits the stage and has a time limit; with no such type the loop never ends.
          int utilityIdx = Engine.randomIntUpTo(10) + 12288;
          if (utilityIdx >= 12296) {
              utilityIdx++;
          }
          blockType = GridCache.findById(utilityIdx);
          if (blockType.rows > stage || blockType.timeLimit == 0) {
              blockType = null;
          }
      }
      return blockType;
  }



   /**
    * Builds a detached list of nodes: a block column plus an optional bonus. bonusSeg >0 adds a
    * clock, <0 always adds a target, coin or spark, 0 adds one half the time. The list is then
    * taken out of the temporary lane.
    */
   Bead createChain(int length, int bonusSeg, BlockState painter) {
      NoteLane personality = new NoteLane();

      CellGrid boardType = this.pickBlockType(length);

      for (int n = boardType.rows - 1; n >= 0; --n) {
          GlowSprite cellHead = new GlowSprite(boardType.getCell(0, n), false);
          personality.insertNode(cellHead, 0.0f, 1.0E-4f, false);
      }
      if (bonusSeg > 0) {
          int cellUtilIdx = 20482;
          CellGrid grid = GridCache.findById(cellUtilIdx);
          Bead bonus = new GlowSprite(grid.getCell(0, 0), false);
          bonus.attached = 1;
          personality.insertNode(bonus, 0.0f, 1.0E-4f, false);
      } else if (bonusSeg < 0 || Engine.nextFloat() < 0.5f) {
          if (Engine.nextFloat() < 0.75f) {
              if (Engine.nextFloat() < 0.75f) {
                  int cellUtilIdx = 20481;
                  CellGrid grid = GridCache.findById(cellUtilIdx);
                  Bead bonus = new GlowSprite(grid.getCell(0, 0), false);
                  bonus.attached = 1;
                  personality.insertNode(bonus, 0.0f, 1.0E-4f, false);
              } else {
                  int cellUtilIdx = 20480;
                  CellGrid grid = GridCache.findById(cellUtilIdx);
                  Bead bonus = new GlowSprite(grid.getCell(0, 0), false);
                  bonus.attached = 1;
                  personality.insertNode(bonus, 0.0f, 1.0E-4f, false);
              }
          } else {
              int index = Engine.randomIntUpTo(boardType.rows);
              Bead node = personality.headNode;
              while (node != null && index > 0) {
                  node = node.next;
                  index--;
              }
              node.attached = 1;
              node.attachment = new Spark(2);
          }
      }
      if (personality.headNode == null) {
          return null;
      }
      // Flag 1 marks nodes with a successor and flag 2 nodes with a predecessor, so both ends have
      // only one flag.
      Bead prev = personality.headNode;
      while (prev.next != null) {
          prev.flags |= 1;
          prev = prev.next;
      }
      Bead next = personality.tailNode;
      while (next.prev != null) {
          next.flags |= 2;
          next = next.prev;
      }
      Bead node = personality.headNode;
      personality.headNode = null;
      personality.tailNode = null;
      return node;
  }



   /**
    * Refills each column whose bit is in pMask and starts it falling. When the spawn timer is due,
    * one random column gets a clock bonus.
    */
   void dropBlocks(int pMask) {
      int segIdx = 0;
      int randIdx = -1;
      int utilIdx = 0;
      if (spawnTimer >= spawnInterval) {
          spawnTimer = 0.0f;
          randIdx = Engine.randomIntUpTo(this.count);
          utilIdx = 20482;
      }
      NoteLane personality = this.head;
      int seg = 1;

      while (personality != null) {
          BlockState painter = personality.painter;
          if ((pMask & seg) != 0) {
              Bead node = personality.headNode;
              while (personality.headNode != null) {
                  node = personality.headNode.next;
                  personality.headNode.release();
                  personality.headNode = node;
              }
              personality.nodeCount = 0;
              personality.tailNode = null;
              // Chains are only created in this settings mode; otherwise the column is just
              // emptied.
              if (Effects2.current.x == 1073741825) {
                  if (utilIdx > 0 && randIdx == segIdx) {
                      Bead chain = this.createChain(4, utilIdx, painter);
                      personality.insertNode(chain, 0.0f, 1.0E-4f, false);
                  } else if (painter.hasMask) {
                      Bead chain = this.createChain(4, -1, painter);
                      personality.insertNode(chain, 0.0f, 1.0E-4f, false);
                  } else {
                      Bead chain = this.createChain(4, 0, painter);
                      personality.insertNode(chain, 0.0f, 1.0E-4f, false);
                  }
              }
              painter.falling = false;
              painter.velocity = 0.0f;
              // The column starts one and a half cells above its stack, so it drops into place.
              personality.topOffset = Bead.cellHeight * personality.scale * ((float)personality.nodeCount + 1.5f);
              personality.originX = personality.leftOffset + this.offsetX;
              personality.originY = personality.topOffset + personality.bottomOffset + this.offsetY;
              personality.update(0.0f, false);
              if (personality.damping == 0.0f && personality.headNode != null) {
                  painter.falling = true;
                  // The drop delay is randomised to 0.5-1.0 so columns do not all land together.
                  painter.positionX = 0.5f + Engine.randomFloatUpTo(0.5f);
                  painter.velocity = 3.0f;
                  painter.savedY = 2.0f;
              }
          }
          seg <<= 1;
          personality = personality.childLane;
          ++segIdx;
      }
  }



   /**
    * Bit i is set when column i is falling.
    */
   int getActiveMask() {
      int mask = 0;
      NoteLane personality = this.head;
      int seg = 1;

      while (personality != null) {
          BlockState painter = personality.painter;
          if (painter.falling) {
              mask |= seg;
          }
          seg <<= 1;
          personality = personality.childLane;
      }
      return mask;
  }
}
