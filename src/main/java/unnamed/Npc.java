/*
 * Drives a non-player character on the map. update() either plays a temporary overlay sprite to
 * its end or dispatches on mode: 0 idles and times roaming segments, 1 steps with collision while
 * chasing, 10 runs a timed wait animation, 30 walks a route in 16-pixel tiles, and 40 moves freely
 * while chasing. Outside the overlay case, every mode then checks the partner chain in
 * updateFollower. Routes come from setRoute, from script events arriving through handle, or from
 * segments added by appendRoute, and all pass through parseRoute into routeLogic. Direction 0
 * lowers y, 1 raises it, 2 lowers x and 3 raises it, matching route letters U, D, L and R.
 */
package unnamed;

import java.util.Vector;

public class Npc extends GameMap implements Drawable {
   public boolean paused = false;
   public Panel callback;
   public String scriptName = "";
   /**
    * Static, so shared by every npc: faceToPlayer stores the player's direction here and
    * backToPlayer later replays it.
    */
   private static byte playerDirection;
   private Panel waitingContext;
   private boolean repeatRoute = true;
   /**
    * Two-character steps, each a direction letter plus a digit count of 16-pixel tiles, split out
    * of a route string by parseRoute.
    */
   private String[] routeSteps;
   private byte stepIndex;
   /**
    * 1 means start the next step or finish the route; 2 means walk toward targetX and targetY.
    */
   private byte routeState;
   /**
    * Direction applied when the route ends. Unblocked roaming walks overwrite it with each step's
    * direction.
    */
   private byte savedDirection;
   private byte lastDirection;
   public short homeX;
   public short homeY;
   public boolean roaming;
   /**
    * Two entries per segment: the route string at 2*i and a byte array of candidate next segment
    * indices at 2*i+1.
    */
   public Vector routeData;
   /**
    * One delay per segment, counted in idle-mode calls. A negative value also requests one
    * backward replay.
    */
   public byte[] segmentDelays;
   private byte segmentTimer;
   private byte segmentIndex;
   /**
    * True once the current negative-delay segment has been replayed backwards, so the next timeout
    * moves on instead of reversing again.
    */
   private boolean reversed = true;
   public Sprite lookSprite;
   public byte lookAction;
   public short lookOffset = 0;
   public byte waitAction;
   public byte waitCounter;
   public byte waitTotal;
   public byte waitLimit;
   public byte waitRemaining;
   public boolean waitDone;
   public byte waitRepeats;
   public byte pendingAction = -1;
   public boolean slowed;
   public byte slowTicks;
   public byte slowInterval = 10;
   public boolean canStop;
   public boolean chasing;
   public Sprite sightTarget;
   public Sprite bubble;
   public boolean enabled;
   public Sprite shadowSprite;
   public Npc partner;
   public Sprite overlay;
   public boolean keepState;
   public boolean lockControl;
   public short idleFrames;
   public boolean busy;
   public boolean altDraw;
   public boolean blocking;
   public boolean hasRoute;
   public boolean hasLayout;
   public short baseY;
   public short routeIndex;
   public byte look;
   public byte speed;
   public short layoutIndex;
   public byte script;
   public Sprite mapGraphic;

   public Npc(GameScene scene) {
      super(scene);
      kind = 1;
      stepX = 6;
      stepY = 6;
   }

   public void setLookSprite(Sprite lookSprite) {
      this.lookSprite = lookSprite;
      lookOffset = 0;
      if(lookSprite != null) {
         // The look sprite starts on its final sequence; updateLook switches it to lookAction after
         // that sequence's last frame.
         lookSprite.setSequence(lookSprite.getSequenceCount() - 1);
      }

   }

   /**
    * Only takes effect once a look sprite is set, so setLookSprite must come first.
    */
   public void setLookAction(int lookAction) {
      if(lookSprite != null) {
         this.lookAction = (byte)lookAction;
      } else {
         GamePanel.showMessage("setLookAction wrong: null");
      }

   }

   /**
    * Draws the look sprite lookOffset pixels above the npc, on top of the body sprite's measured
    * height. A look sprite must be set.
    */
   public void updateLook(int x, int y) {
      lookSprite.update();
      // With altDraw the look sprite is depth-sorted by baseY instead of y, and a type 3 npc draws
      // it 26 pixels higher while the player is paused.
      if(altDraw) {
         int shiftY = 0;
         if(kind == 3) {
            if(scene.player.paused) {
               shiftY = -26;
            } else {
               shiftY = 0;
            }
         }

         lookSprite.draw(x, y - lookOffset + shiftY, baseY, null);
      } else {
         lookSprite.draw(x, y - lookOffset, y, null);
      }

      if(lookSprite.isLastFrame()) {
         lookSprite.setSequence(lookAction);
      }

   }

   public void draw(int x, int y) {
      // while slowed, only every other call is processed
      if(slowed) {
         // Once slowTicks passes slowInterval, an npc with canStop returns on every call and is no
         // longer drawn. Otherwise slowing ends and drawing continues normally.
         if(slowTicks > slowInterval) {
            if(canStop) {
               return;
            }

            slowed = false;
         }

         ++slowTicks;
         if(slowTicks % 2 == 1) {
            return;
         }
      }

      // While an overlay plays it is only positioned here; the body, shadow, look sprite and
      // bubble are not drawn.
      if(overlay != null) {
         overlay.setPosition(x, y);
      } else {
         super.draw(x, y);
         if(shadowSprite != null) {
            shadowSprite.update();
            shadowSprite.setPosition(x, y);
         }

         // Measured once from the sprite; setLookSprite resets it to 0 so it is measured again.
         if(sprite != null && lookOffset == 0) {
            lookOffset = (short)sprite.getHeight();
         }

         if(lookSprite != null) {
            updateLook(x, y);
         } else if(mode == 0 && GameScene.activeEvent != this && bubble != null) {
            bubble.update();
            bubble.draw(x, y - lookOffset - 5, y, null);
         }

      }
   }

   public void update() {
      // An overlay from loadOverlay suspends the mode switch until it finishes a cycle. It then
      // releases the active task if lockControl was set, clears busy only when keepState was set,
      // and is dropped.
      if(overlay != null) {
         overlay.update();
         if(overlay.finishedCycle()) {
            if(lockControl && GameScene.activeTask != null) {
               GameScene.activeTask.setFinished(true);
               GameScene.activeTask = null;
            }

            if(keepState) {
               busy = false;
            }

            overlay = null;
         }

      } else {
         super.update();
         switch(mode) {
         case 0:
            // Roaming segments are timed only in this mode, so a segment's timer does not run
            // while its route is being walked.
            moved = false;
            advanceFrame();
            break;
         case 1:
            stepMove();
            chaseTarget(targetX, targetY);
            break;
         case 10:
            // play the wait action after a delay, optionally repeated a number of times
            if(waitDone) {
               // With no pending action, the sprite and shadow hold their last frame for as long
               // as mode 10 lasts. A pending action instead replaces the wait and returns the npc
               // to idle.
               if(pendingAction == -1) {
                  sprite.setFrame(sprite.getFrameCount() - 1);
                  if(shadowSprite != null) {
                     shadowSprite.setFrame(shadowSprite.getFrameCount() - 1);
                  }
               } else {
                  setAnimation(pendingAction);
                  mode = 0;
                  pendingAction = -1;
               }

               ++waitCounter;
            } else if(waitRemaining >= waitLimit) {
               setAnimation(waitAction);
               // A waitRepeats of 1 allows one more full cycle before the hold-on-last-frame path,
               // even when waitTotal is 0.
               if(waitTotal != 0 || waitRepeats == 1) {
                  if(sprite.finishedCycle()) {
                     if(waitRepeats == 0) {
                        ++waitCounter;
                        if(waitCounter >= waitTotal) {
                           if(direction == 1) {
                              setAnimation(0);
                           } else if(direction == 0) {
                              setAnimation(2);
                           } else if(direction == 2) {
                              setAnimation(1);
                           } else if(direction == 3) {
                              setAnimation(3);
                           }

                           waitCounter = 0;
                           waitRemaining = 0;
                        }
                     } else {
                        --waitRepeats;
                     }
                  }
               } else if(sprite.isLastFrame()) {
                  waitDone = true;
               }
            } else if(waitRemaining < 100) {
               ++waitRemaining;
            }
            break;
         case 30:
            moved = true;
            routeLogic();
            break;
         case 40:
            // Moves straight by the step size with no collision test, steering through
            // chaseTarget. Once chasing is off, the active task is marked finished.
            moved = true;
            switch(direction) {
            case 0:
               setAnimation(6);
               y -= stepY;
               break;
            case 1:
               setAnimation(4);
               y += stepY;
               break;
            case 2:
               setAnimation(5);
               x -= stepX;
               break;
            case 3:
               setAnimation(7);
               x += stepX;
            }

            chaseTarget(targetX, targetY);
            if(!chasing && GameScene.activeTask != null) {
               GameScene.activeTask.setFinished(true);
               GameScene.activeTask = null;
            }
         }

         // Runs in every mode, but not while an overlay plays.
         updateFollower();
      }
   }

   /**
    * Moves one step with collision. If moved is false afterwards and lookDirection is set, a
    * perpendicular step toward lookDirection is tried as well.
    */
   private void stepMove() {
      switch(direction) {
      case 0:
         setAnimation(6);
         scene.moveWithCollision(this, 0, -stepY, false);
         if(!moved && lookDirection != -1) {
            // lookDirection 2 slides left and any other value right. In the horizontal cases
            // below, 0 slides up and any other value down.
            setAnimation(lookDirection == 2?5:7);
            scene.moveWithCollision(this, lookDirection == 2?-stepX:stepX, 0, false);
         }

         break;
      case 1:
         setAnimation(4);
         scene.moveWithCollision(this, 0, stepY, false);
         if(!moved && lookDirection != -1) {
            setAnimation(lookDirection == 2?5:7);
            scene.moveWithCollision(this, lookDirection == 2?-stepX:stepX, 0, false);
         }

         break;
      case 2:
         setAnimation(5);
         scene.moveWithCollision(this, -stepX, 0, false);
         if(!moved && lookDirection != -1) {
            setAnimation(lookDirection == 0?6:4);
            scene.moveWithCollision(this, 0, lookDirection == 0?-stepY:stepY, false);
         }

         break;
      case 3:
         setAnimation(7);
         scene.moveWithCollision(this, stepX, 0, false);
         if(!moved && lookDirection != -1) {
            setAnimation(lookDirection == 0?6:4);
            scene.moveWithCollision(this, 0, lookDirection == 0?-stepY:stepY, false);
         }

      }

   }

   /**
    * Counts segmentTimer down once per call and switches route segment when it runs out. A negative
    * delay makes the segment replay backwards once before moving on; its magnitude is the duration
    * in calls.
    */
   public void advanceFrame() {
      if(roaming) {
         --segmentTimer;
         if(segmentTimer <= 0) {
            // Example: at segment 1 the route is element 2 and the candidate list is element 3.
            byte[] choices = (byte[])routeData.elementAt(segmentIndex * 2 + 1);
            byte next;
            // A candidate that differs from the current segment jumps there. An empty list, or a
            // pick equal to the current segment, falls through to the reverse or sequential cases.
            if(choices.length > 0 && (next = choices[TextUtil.randomInt(choices.length)]) != segmentIndex) {
               segmentIndex = next;
               parseRoute((String)routeData.elementAt(segmentIndex * 2), direction);
               segmentTimer = (byte)Math.abs(segmentDelays[segmentIndex]);
               reversed = false;
            } else if(segmentDelays[segmentIndex] < 0 && !reversed) {
               // walk the same route backwards, with each direction flipped
               String route = (String)routeData.elementAt(segmentIndex * 2);
               StringBuffer reversedRoute = new StringBuffer();

               // Pairs are taken from the end, with the letter at i-1 and the digit at i, so
               // 'R2U1' becomes 'D1L2'. Letters come out upper case, and any other letter is
               // copied unchanged.
               for(int i = route.length() - 1; i >= 0; i -= 2) {
                  char step = route.charAt(i - 1);
                  switch(step) {
                  case 'D':
                  case 'd':
                     step = 'U';
                     break;
                  case 'L':
                  case 'l':
                     step = 'R';
                     break;
                  case 'R':
                  case 'r':
                     step = 'L';
                     break;
                  case 'U':
                  case 'u':
                     step = 'D';
                  }

                  reversedRoute.append(step);
                  reversedRoute.append(route.charAt(i));
               }

               parseRoute(reversedRoute.toString(), direction);
               segmentTimer = (byte)Math.abs(segmentDelays[segmentIndex]);
               reversed = true;
            } else {
               // Sequential fallback, wrapping from the last segment back to 0.
               ++segmentIndex;
               if(segmentIndex >= segmentDelays.length) {
                  segmentIndex = 0;
               }

               parseRoute((String)routeData.elementAt(segmentIndex * 2), direction);
               segmentTimer = (byte)Math.abs(segmentDelays[segmentIndex]);
               reversed = false;
            }
         }

      }
   }

   public void routeLogic() {
      if(routeState == 1) {
         if(stepIndex < routeSteps.length) {
            char dirChar = routeSteps[stepIndex].charAt(0);
            int distance = routeSteps[stepIndex].charAt(1) - 48;
            if(distance >= 0 && distance <= 9) {
               // merge consecutive steps in the same direction
               int next = stepIndex + 1;

               // Only an identical letter merges, so 'D2D3' walks 5 tiles (80 pixels) while 'D2d3'
               // takes two separate steps.
               while(next < routeSteps.length && routeSteps[next].charAt(0) == dirChar) {
                  distance += routeSteps[next].charAt(1) - 48;
                  ++next;
                  ++stepIndex;
               }

               switch(dirChar) {
               case 'D':
               case 'd':
                  // A zero distance only turns. With repeatRoute the idle sequence for that side
                  // shows, stepIndex advances and the state stays 1, so the next call starts the
                  // following step.
                  if(distance == 0) {
                     if(repeatRoute) {
                        setAnimation(0);
                     }

                     ++stepIndex;
                     break;
                  }

                  // Without repeatRoute, the walk sequence of the opposite direction plays and
                  // direction is left unchanged.
                  if(repeatRoute) {
                     setAnimation(4);
                     direction = 1;
                  } else {
                     setAnimation(6);
                  }

                  setTargetPos(x, y + distance * 16);
                  routeState = 2;
                  break;
               case 'L':
               case 'l':
                  if(distance == 0) {
                     if(repeatRoute) {
                        setAnimation(1);
                     }

                     ++stepIndex;
                     break;
                  }

                  if(repeatRoute) {
                     setAnimation(5);
                     direction = 2;
                  } else {
                     setAnimation(7);
                  }

                  setTargetPos(x - distance * 16, y);
                  routeState = 2;
                  break;
               case 'R':
               case 'r':
                  if(distance == 0) {
                     if(repeatRoute) {
                        setAnimation(3);
                     }

                     ++stepIndex;
                     break;
                  }

                  if(repeatRoute) {
                     setAnimation(7);
                     direction = 3;
                  } else {
                     setAnimation(5);
                  }

                  setTargetPos(x + distance * 16, y);
                  routeState = 2;
                  break;
               case 'U':
               case 'u':
                  if(distance == 0) {
                     if(repeatRoute) {
                        setAnimation(2);
                     }

                     ++stepIndex;
                     break;
                  }

                  if(repeatRoute) {
                     setAnimation(6);
                     direction = 0;
                  } else {
                     setAnimation(4);
                  }

                  setTargetPos(x, y - distance * 16);
                  routeState = 2;
                  break;
               default:
                  GamePanel.showMessage("routeLogic dir wrong:" + routeSteps[stepIndex]);
                  break;
               }

               lastDirection = direction;
               return;
            }

            GamePanel.showMessage("routeLogic step wrong:" + routeSteps[stepIndex]);
            return;
         }

         // The route is finished: restore the end direction, go idle, release a panel waiting on
         // this route and, for a kind 3 npc, restore the saved auto-move setting.
         direction = savedDirection;
         resetFacing(true);
         if(waitingContext != null) {
            waitingContext.setFinished(true);
            if(kind == 3) {
               GameScene.autoMove = scene.savedAutoMove;
            }
         }

         routeSteps = null;
      } else if(routeState == 2) {
         // Each axis moves at most one step and is clamped to the target. For example, x 100
         // moving toward 132 with stepX 6 goes 106, 112, 118, 124, 130, 132.
         direction = lastDirection;
         short oldX = x;
         short oldY = y;
         if(x < targetX) {
            x = (short)Math.min(x + stepX, targetX);
         } else if(x > targetX) {
            x = (short)Math.max(x - stepX, targetX);
         }

         if(y < targetY) {
            y = (short)Math.min(targetY, y + stepY);
         } else if(y > targetY) {
            y = (short)Math.max(targetY, y - stepY);
         }

         // A roaming npc faces the player while it is the active event and halts while overlapping
         // an unpaused player. In either case it returns to its previous position and shows the
         // idle sequence.
         if(roaming) {
            boolean blocked = false;
            if(GameScene.activeEvent == this) {
               direction = (byte)(scene.player.direction ^ 1);
               blocked = true;
            }

            if(!scene.player.paused && GameScene.overlaps(this, scene.player)) {
               blocked = true;
            } else {
               // Each unblocked walk records its direction as savedDirection, so a roaming route
               // ends facing the way it last walked.
               savedDirection = direction;
               if(direction == 1) {
                  setAnimation(4);
               } else if(direction == 0) {
                  setAnimation(6);
               } else if(direction == 2) {
                  setAnimation(5);
               } else if(direction == 3) {
                  setAnimation(7);
               }
            }

            if(blocked) {
               x = oldX;
               y = oldY;
               if(direction == 1) {
                  setAnimation(0);
               } else if(direction == 0) {
                  setAnimation(2);
               } else if(direction == 2) {
                  setAnimation(1);
               } else if(direction == 3) {
                  setAnimation(3);
               }
            }
         }

         // Arrival moves to the next step, which routeState 1 starts on the next call.
         if(x == targetX && y == targetY) {
            ++stepIndex;
            routeState = 1;
            return;
         }
      }

   }

   public void setTargetPos(int x, int y) {
      targetX = (short)x;
      targetY = (short)y;
   }

   public void setListener(Panel callback) {
      this.callback = callback;
   }

   public void setScriptName(String scriptName) {
      this.scriptName = scriptName;
   }

   /**
    * Loads the listener from scriptName on first use if none is set. Returns true only when a
    * listener exists to receive the event; if loading yields null, the next call tries again.
    */
   public boolean triggerScript(String eventName) {
      if(callback == null && scriptName != null && !scriptName.equals("")) {
         this.setListener(Painter.loadScript(scriptName, scene));
      }

      if(callback != null) {
         callback.run(eventName);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Arguments are pulled from p in the order each branch reads them, so callers must supply them
    * in that order.
    */
   public void handle(Panel p, String event) {
      if(event.equals("addToMap")) {
         GameScene.addItem(this);
      } else if(event.equals("initKSpriteX")) {
         // The first string read is passed as loadSprite's second argument and released
         // afterwards; the second string read is the first argument.
         String spriteName = p.readString();
         sprite = Painter.loadSprite(p.readString(), spriteName);
         Painter.releaseSpriteFile(spriteName);
      } else if(event.equals("faceToPlayer")) {
         // The npc takes the direction opposite the player's and shows the matching idle sequence.
         // For example, a player with direction 0 turns the npc to direction 1 with sequence 0.
         playerDirection = scene.player.direction;
         direction = (byte)(playerDirection ^ 1);
         switch(playerDirection) {
         case 0:
            setAnimation(0);
            break;
         case 1:
            setAnimation(2);
            break;
         case 2:
            setAnimation(3);
            break;
         case 3:
            setAnimation(1);
         }
      } else if(event.equals("backToPlayer")) {
         // Plays the stored player direction as a sequence number; 0 to 3 are the idle sequences.
         this.setAnimation(playerDirection);
      } else if(event.equals("setAction")) {
         this.setAnimation(p.readInt());
      } else if(event.equals("getId")) {
         p.writeInt(id);
      } else {
         int endDirection;
         if(event.equals("setRoute")) {
            // Arguments are read in this order: end direction, repeat flag, wait flag, route string.
            endDirection = p.readInt();
            repeatRoute = p.readBoolean();
            boolean waitForPanel = p.readBoolean();
            String routeStr = p.readString();
            this.setRoute(routeStr, endDirection, repeatRoute, waitForPanel, p);
         } else if(!event.equals("moveTo") && event.equals("setSpeed")) {
            // Reads the vertical step before the horizontal one, the reverse of setSpeed's
            // argument order.
            stepY = (byte)p.readInt();
            stepX = (byte)p.readInt();
         }
      }

   }

   /**
    * endDirection is the direction to face when the route ends; -1 keeps the current one. With
    * waitForPanel, context must be non-null and stays unfinished until the route completes.
    */
   public void setRoute(String routeStr, int endDirection, boolean repeat, boolean waitForPanel, Panel context) {
      parseRoute(routeStr, endDirection);
      repeatRoute = repeat;
      if(waitForPanel) {
         waitingContext = context;
         waitingContext.setFinished(false);
      } else {
         waitingContext = null;
      }

   }

   public void appendRoute(String routeStr, int delay, byte[] data) {
      // The first call sets the initial timer from delay. segmentDelays is regrown to one entry per
      // segment, so after three calls routeData has 6 elements and segmentDelays 3.
      if(routeData == null) {
         routeData = new Vector();
         segmentDelays = new byte[0];
         segmentTimer = (byte)Math.abs(delay);
      }

      // Marks the npc as roaming, so advanceFrame starts switching segments while it idles.
      roaming = true;
      routeData.addElement(routeStr);
      // data lists the segment indices advanceFrame may pick after this one. A negative delay asks
      // for one backward replay.
      routeData.addElement(data);
      byte[] oldDelays = segmentDelays;
      segmentDelays = new byte[routeData.size() / 2];
      System.arraycopy(oldDelays, 0, segmentDelays, 0, oldDelays.length);
      segmentDelays[segmentDelays.length - 1] = (byte)delay;
   }

   private void parseRoute(String routeStr, int endDirection) {
      int length = routeStr.length();
      // An odd length is reported and ignored, leaving the current route and mode unchanged. For
      // example, 'U3L1' splits into 'U3' and 'L1'.
      if(length % 2 != 0) {
         GamePanel.showMessage("setRoute wrong:" + routeStr);
      } else {
         int stepCount = length / 2;
         routeSteps = new String[stepCount];

         for(int i = 0; i < stepCount; ++i) {
            routeSteps[i] = routeStr.substring(i * 2, i * 2 + 2);
         }

         stepIndex = 0;
         routeState = 1;
         if(endDirection == -1) {
            savedDirection = direction;
         } else {
            savedDirection = (byte)endDirection;
         }

         // Mode 30 makes each following update() call routeLogic.
         setMode(30);
      }
   }

   public void chaseTarget(int targetX, int targetY) {
      // Steers by any offset beyond half the npc's size, testing x before y. With width 16, x 100
      // and target 110, the offset -10 is at most -8, so direction becomes 3. Inside the half-size
      // box chasing stops. If the last move was blocked, the npc drops to idle while chasing stays
      // set.
      if(chasing) {
         if(x - targetX <= -(width / 2)) {
            direction = 3;
         } else if(x - targetX > width / 2) {
            direction = 2;
         } else if(y - targetY <= -(height / 2)) {
            direction = 1;
         } else if(y - targetY > height / 2) {
            direction = 0;
         } else {
            chasing = false;
            resetFacing(true);
         }

         if(!moved) {
            resetFacing(true);
         }

      }
   }

   public void resetFacing(boolean checkAction) {
      // Goes idle with the idle sequence for the current direction. With checkAction false, this
      // happens only while in mode 1.
      if(mode == 1 || checkAction) {
         setMode(0);
         if(direction == 1) {
            setAnimation(0);
         } else if(direction == 0) {
            setAnimation(2);
         } else if(direction == 2) {
            setAnimation(1);
         } else if(direction == 3) {
            setAnimation(3);
         }

      }
   }

   public void setSpeed(int speedX, int speedY) {
      stepX = (byte)speedX;
      stepY = (byte)speedY;
   }

   /**
    * Starts mode 10 with the action already showing and waitRemaining at waitLimit, so the first
    * update plays it without delay. startWait(2, 30, a) plays two cycles, idles 30 calls, then
    * repeats.
    */
   public void startWait(int total, int limit, int action) {
      waitTotal = (byte)total;
      waitLimit = (byte)limit;
      waitAction = (byte)action;
      waitCounter = 0;
      waitRemaining = waitLimit;
      waitDone = false;
      waitRepeats = 0;
      pendingAction = -1;
      setAnimation(waitAction);
      setMode(10);
   }

   public void setBubble(Sprite marker) {
      // The first marker stays until cleared with null; another non-null marker while one is set
      // is ignored.
      if(bubble == null || marker == null) {
         bubble = marker;
      }

   }

   public void setAnimation(int seq) {
      // Sequence numbers at or beyond the sprite's count are ignored, and the shadow is switched
      // to the same sequence.
      if(seq < sprite.getSequenceCount()) {
         sprite.setSequence(seq);
         if(shadowSprite != null) {
            shadowSprite.setSequence(seq);
         }

      }
   }

   public void updateFollower() {
      if(partner != null) {
         boolean outOfRange = false;
         byte side = 0;
         // The test box reaches 12 pixels past this npc's sides and 10 beyond its top and its base
         // line, and is checked against a 20x20 box near the partner.
         if(!TextUtil.intersects(x - width / 2 - 12, y - height - 10, width + 24, height + 20, partner.x - partner.width / 2, partner.y - partner.height / 2 - 10, 20, 20)) {
            outOfRange = true;
         } else if(partner.idleFrames > 0) {
            partner.idleFrames = (short)(partner.idleFrames + 1);
            if(partner.idleFrames >= 12) {
               partner.idleFrames = 0;
            }
         }

         if(outOfRange) {
            // Out of range, the count grows on each call. On the ninth consecutive call starting
            // from 0 it is capped at 8 and the partner is sent after this npc, and every later
            // out-of-range call sends it again.
            partner.idleFrames = (short)(partner.idleFrames + 1);
            if(partner.idleFrames > 8) {
               partner.idleFrames = 8;
               // turn the partner toward this npc and send it to the matching point
               if(partner.x - x <= -(partner.width / 2)) {
                  partner.setAnimation(7);
                  side = 2;
               } else if(partner.x - x > partner.width / 2) {
                  partner.setAnimation(5);
                  side = 3;
               } else if(partner.y - y <= -(partner.height / 2)) {
                  partner.setAnimation(4);
                  side = 0;
               } else if(partner.y - y > partner.height / 2) {
                  partner.setAnimation(6);
                  side = 1;
               }

               // A partner to the left (side 2) gets direction 3. If the partner is within half
               // its size on both axes, side stays 0 and its sequence is unchanged. Mode is set
               // directly to 1, without setMode.
               partner.direction = (byte)(side ^ 1);
               partner.chasing = true;
               partner.mode = 1;
               partner.setTargetPos(GameScene.chasePoints[side][0], GameScene.chasePoints[side][1]);
            }
         }

         // Recurses down the partner chain so each follower checks its own partner.
         partner.updateFollower();
      }
   }

   /**
    * While the overlay plays, update and draw handle only it. busy stays true after it ends unless
    * keepState was set.
    */
   public void loadOverlay(boolean keepState, int seq, boolean lockControl) {
      overlay = Painter.loadSprite("npcxs", "npcxs");
      overlay.setSequence(seq);
      busy = true;
      this.keepState = keepState;
      this.lockControl = lockControl;
   }
}
