/**
 * A* search over a 28 by 17 window of a tile map, cut out at an origin. init allocates the
 * per-cell arrays and sets fixed costs, so it must run before findPath. findPath resets those
 * arrays and keeps a sorted open list as a doubly linked list through prev and next. It closes
 * cells by setting their cost to -1 until the goal cell is closed or the list empties. The path is
 * then stored as map indices from goal back to start, and getLength, getX and getY read it.
 */
final class PathFinder {
   private int mapWidth;
   private int diagonalCost;
   private int straightCost;
   private short[] path;
   private byte[] map;
   private int neighborCount;
   private int turnPenalty;
   private int pathLength;
   /**
    * A map byte with any of its low three bits set counts as blocked.
    */
   private int blockedMask;
   private short[] cameFrom;
   private short[] cost;
   private short[] estimate;
   private int openHead;
   private short[] next;
   private short[] prev;
   private boolean initialized = false;
   // x/y offsets: the four straight directions first, then the four diagonals
   private static int[] DIRECTIONS = new int[]{0, -1, 0, 1, -1, 0, 1, 0, -1, -1, 1, -1, -1, 1, 1, 1};

   public PathFinder() {
   }

   public final void init(int mapWidth, int mapHeight, byte[] mapData, int originX, int originY, int areaWidth, int areaHeight, int layer) {
      this.mapWidth = mapWidth;
      this.map = mapData;
      this.blockedMask = 7;
      this.straightCost = 10;
      this.diagonalCost = 10;
      // With a zero turn penalty, changing direction adds no cost, and straight and diagonal steps
      // both cost 10.
      this.turnPenalty = 0;
      this.neighborCount = 8;
      // 500 entries cover the 476 cells of the 28 by 17 window.
      this.cameFrom = new short[500];
      this.prev = new short[500];
      this.next = new short[500];
      this.cost = new short[500];
      this.estimate = new short[500];
      this.openHead = -1;
      this.path = new short[500];
      this.pathLength = -1;
      this.initialized = true;
   }

   public final void findPath(int startX, int startY, int startDirection, int goalX, int goalY, int originX, int originY, int areaWidth, int areaHeight) {
      int direction = startDirection;

      for(int i = 0; i < 500; ++i) {
         this.cameFrom[i] = -1;
         this.prev[i] = -1;
         this.next[i] = -1;
         this.cost[i] = 0;
         this.estimate[i] = 0;
         this.path[i] = 0;
      }

      this.openHead = -1;
      // cells are indexed row by row on a 28 x 17 grid relative to the origin
      int current = (startY - originY) * 28 + (startX - originX);
      // The goal is also made relative to the origin; for example, origin (5, 2) and start (8, 4)
      // give cell (4 - 2) * 28 + 3 = 59, which is x 3, y 2.
      int targetX = goalX - originX;
      int targetY = goalY - originY;

      while(current != -1) {
         // On the first pass the start cell is not in the list; removeOpen leaves it as it is,
         // since its links are -1 and it is not the head.
         this.removeOpen(current);
         short currentCost = this.cost[current];
         // a cost of -1 marks a closed cell
         this.cost[current] = -1;
         this.estimate[current] = -1;
         int cellX = current % 28;
         int cellY = current / 28;
         // The search stops only when the goal cell is taken from the open list, not when it is
         // first reached as a neighbour.
         if (cellX == targetX && cellY == targetY) {
            break;
         }

         for(int dir = 0; dir < this.neighborCount; ++dir) {
            int dx = DIRECTIONS[dir << 1];
            int dy = DIRECTIONS[(dir << 1) + 1];
            int stepCost;
            if (dx != 0 && dy != 0) {
               stepCost = this.diagonalCost;
            } else {
               stepCost = this.straightCost;
            }

            int nx = dx + cellX;
            int ny = dy + cellY;
            // Neighbours outside the window are skipped; cells inside it are read from the full
            // map with the origin added back.
            if (nx >= 0 && nx < 28 && ny >= 0 && ny < 17) {
               if (dir >= 4) {
                  // a diagonal step needs both adjacent straight cells to be free
                  int cx = current % 28;
                  int cy = current / 28;
                  if (dir == 4) {
                     if ((this.map[(cy + originY) * this.mapWidth + (cx - 1 + originX)] & this.blockedMask) == 0) {
                        if ((this.map[(cy - 1 + originY) * this.mapWidth + (cx + originX)] & this.blockedMask) != 0) {
                           continue;
                        }
                     } else {
                        continue;
                     }
                  } else if (dir == 5) {
                     if ((this.map[(cy + originY) * this.mapWidth + (cx + 1 + originX)] & this.blockedMask) == 0) {
                        if ((this.map[(cy - 1 + originY) * this.mapWidth + (cx + originX)] & this.blockedMask) != 0) {
                           continue;
                        }
                     } else {
                        continue;
                     }
                  } else if (dir == 6) {
                     if ((this.map[(cy + originY) * this.mapWidth + (cx - 1 + originX)] & this.blockedMask) == 0) {
                        if ((this.map[(cy + 1 + originY) * this.mapWidth + (cx + originX)] & this.blockedMask) != 0) {
                           continue;
                        }
                     } else {
                        continue;
                     }
                  } else if (dir == 7) {
                     if ((this.map[(cy + originY) * this.mapWidth + (cx + 1 + originX)] & this.blockedMask) == 0) {
                        if ((this.map[(cy + 1 + originY) * this.mapWidth + (cx + originX)] & this.blockedMask) != 0) {
                           continue;
                        }
                     } else {
                        continue;
                     }
                  }
               }

               int neighbor = ny * 28 + nx;
               if ((this.map[(ny + originY) * this.mapWidth + (nx + originX)] & this.blockedMask) == 0 && this.cost[neighbor] != -1) {
                  // turnPenalty is added whenever dir differs from the current direction.
                  int newCost = currentCost + stepCost + (direction == dir ? 0 : this.turnPenalty);
                  int distX = Math.abs(nx - targetX);
                  int distY = Math.abs(ny - targetY);
                  int heuristic;
                  // For 8 directions this is octile distance: with distX 3, distY 1 and both costs
                  // 10 it gives 10 * 2 + 10 * 1 = 30. For 4 directions it is the Manhattan
                  // distance times straightCost.
                  if (this.neighborCount == 4) {
                     heuristic = this.straightCost * (distX + distY);
                  } else if (distX > distY) {
                     heuristic = this.straightCost * (distX - distY) + this.diagonalCost * distY;
                  } else {
                     heuristic = this.diagonalCost * distX + this.straightCost * (distY - distX);
                  }

                  // A cell is in the open list exactly when it has a link or is the head; an
                  // unseen cell is added, and a listed one is updated only when the new cost is
                  // lower.
                  if (this.prev[neighbor] == -1 && this.next[neighbor] == -1 && this.openHead != neighbor) {
                     this.cameFrom[neighbor] = (short)current;
                     this.cost[neighbor] = (short)newCost;
                     this.estimate[neighbor] = (short)heuristic;
                     this.insertOpen(neighbor);
                  } else if (this.cost[neighbor] > newCost) {
                     this.cameFrom[neighbor] = (short)current;
                     this.cost[neighbor] = (short)newCost;
                     // Removing and reinserting keeps the list sorted after the cost drops; the
                     // estimate depends only on the cell, so it stays.
                     this.removeOpen(neighbor);
                     this.insertOpen(neighbor);
                  }
               }
            }
         }

         // The head has the lowest cost plus estimate; -1 means every reachable cell closed
         // without reaching the goal.
         current = this.openHead;
         if (current != -1) {
            short parent = this.cameFrom[current];
            // direction becomes 0 when both cells match, 1 for a row change in the same column, 3
            // for a step right and 2 for a step left; the next expansion compares it with dir.
            if (current % 28 == parent % 28) {
               if (current / 28 == parent / 28) {
                  direction = 0;
               } else {
                  direction = 1;
               }
            } else if (current % 28 > parent % 28) {
               direction = 3;
            } else {
               direction = 2;
            }
         }
      }

      // pathLength ends one below the stored count, so getLength gives the number of tiles from
      // start to goal, 0 when no path exists, and 1 when the start is the goal.
      if (current == -1) {
         this.pathLength = -1;
      } else {
         this.pathLength = 0;

         do {
            int tileX = current % 28 + originX;
            int tileY = current / 28 + originY;
            // path[0] is the goal tile and the last entry is the start; each entry is a full map
            // index that getX and getY split again.
            this.path[this.pathLength++] = (short)(tileY * this.mapWidth + tileX);
            current = this.cameFrom[current];
         } while(current != -1);

         --this.pathLength;
      }
   }

   public final int getLength() {
      return this.pathLength + 1;
   }

   public final int getX(int index) {
      return this.path[index] % this.mapWidth;
   }

   public final int getY(int index) {
      return this.path[index] / this.mapWidth;
   }

   // keeps the open list sorted by cost plus estimate
   private void insertOpen(int node) {
      if (this.openHead == -1) {
         this.openHead = node;
      } else {
         int score = this.cost[node] + this.estimate[node];
         int entry = this.openHead;

         while(true) {
            if (entry != -1) {
               // A node with an equal score goes after existing entries, so ties keep arrival
               // order; otherwise it goes before the first entry with a higher score, or at the
               // tail.
               if (score >= this.cost[entry] + this.estimate[entry]) {
                  if (this.next[entry] == -1) {
                     this.next[entry] = (short)node;
                     this.prev[node] = (short)entry;
                     return;
                  }

                  entry = this.next[entry];
                  continue;
               }

               if (this.prev[entry] == -1) {
                  this.openHead = node;
               } else {
                  this.next[this.prev[entry]] = (short)node;
               }

               this.prev[node] = this.prev[entry];
               this.next[node] = (short)entry;
               this.prev[entry] = (short)node;
               return;
            }

            return;
         }
      }
   }

   /**
    * Relinks the neighbours and clears the node's own links, which is what marks it as no longer
    * in the list.
    */
   private void removeOpen(int node) {
      if (this.next[node] != -1) {
         this.prev[this.next[node]] = this.prev[node];
      }

      if (this.openHead == node) {
         this.openHead = this.next[node];
      } else if (this.prev[node] != -1) {
         this.next[this.prev[node]] = this.next[node];
      }

      this.prev[node] = -1;
      this.next[node] = -1;
   }
}
