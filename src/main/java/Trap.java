// 陷阱
public final class Trap extends Actor
{
   // 模式0下各状态、各方向的动画帧
   public static final short[][] idleFrames = {
		{ 0, 0, 0, 0 },
		{ },
		{ 0, 0, 0, 0 },
		{ 0, 0, 0, 0 },
		{ },
		{ },
		{ },
		{ },
		{ 3, 3, 3, 3 },
	};
	
   // 模式1下各状态、各方向的动画帧
   public static final short[][] attackFrames = {
      {0, 0, 0, 0},
      {1, 1, 1, 1},
      {3, 3, 3, 3},
      {}, {}, {}, {}, {},					
      {2, 2, 2, 2},
   };
   
   /**
    * Picks the frame table and behaviour: 0 reacts to a key press while the hero touches it, 1 to
    * the player standing inside its bounds; other values leave the animation unchanged.
    */
   private int mode;

   // 设置陷阱模式
   public Trap(int mode) {
      this.mode = mode;
   }

   public final Actor getPlayer() {
      return GameWorld.hero;
   }
	
   // 复位
   @Override
   public final void onReset() {
      // Only the stats array is rebuilt; no base reset is called here.
      stats = new int[26];
   }

   @Override
   public final boolean takeHitFrom(Actor attacker) {
      // Mode 0, and states 2 and 8, ignore attacks. A hit moves to state 8 and sets flag 128,
      // which Bullet skips until onDeath clears it.
      if(attrs[3] == 2) {
         return false;
      } else if(mode == 0) {
         return false;
      } else if(attrs[3] == 8) {
         return false;
      }
	
      setState((short)8);
      setFlag(128);

      return true;
   }
	
   @Override
   public final void onChanged() {
      switch(mode) {
         case 0:
            // Rows are states and columns are facings; row 1 of idleFrames is empty, so state 1 in
            // mode 0 would index past its end.
            super.setAnimIndex(idleFrames[attrs[3]][attrs[15]]);
            break;
         case 1:
            super.setAnimIndex(attackFrames[attrs[3]][attrs[15]]);
            break;
         default:
            break;
      }
   }

   @Override
   public final void onIdle() {
      if(mode == 0) {
         if(collidesWith(GameWorld.hero)) {
            // A press triggers only when attrs[23] is 0 or less; otherwise event 31 is posted.
            // reset() stops the same press from acting again.
            if(KeyState.isDoubleTapped(16384)) {
               // 玩家接触并按键时触发
               if(attrs[23] <= 0) {
                  KeyState.reset();
                  setState((short)8);
                  setPhase((short)50);
               } else {
                  GameWorld.postEvent((byte)31);
               }
            }
         }
      } else if(mode == 1) {

         short[] bounds = getBoundsAtPos();
         Actor a = getPlayer();
         if(GameUtils.isInBounds(a.getX(), a.getY(), 
            bounds[0], bounds[1], bounds[2], bounds[3])) {
            // The trap fires when the player is in state 1, or is a Hero in state 9.
            if(a.attrs[3] == 1) {
               setState((short)1);
            } else if((a instanceof Hero) 
               && a.attrs[3] == 9) {
               setState((short)1);
            }
         }
      }
   }

   @Override
   public final void onState1() {
      if(mode == 1 && isAnimReset()) {
         setState((short)0);
      }
   }
   
   @Override
   public final void onDeath() {
      ++animTick;

      // Mode 1 drops items at the end of a frame, other modes when the animation is back at its
      // start; each of the three drops rolls attrs[19] percent.
      if((isAnimReset() && mode != 1) || (mode == 1 && isFrameEnd())) {
         // 对齐到所在格子的坐标
         int startX = attrs[8] / TileMap.tileWidth() * TileMap.tileWidth() + 1;
         int startY = attrs[9] / TileMap.tileHeight() * TileMap.tileHeight() + 1;

         if(GameUtils.rollPercent(attrs[19]) && attrs[21] >= 0) {
            Projectile.createAt((byte)1, attrs[21], (short)startX, (short)startY);
         }

         if(GameUtils.rollPercent(attrs[19]) && attrs[20] >= 0) {
            Projectile.createAt((byte)1, attrs[20], (short)startX, (short)startY);
         }

         if(GameUtils.rollPercent(attrs[19]) && attrs[22] > 0) {
            for(int i = 0; i < attrs[22]; i++) {
               Projectile.createAt((byte)2, attrs[22], (short)startX, (short)startY);
            }
         }
      }
      
      // Mode 0 moves to state 2 in the same update, whether or not the drop check ran.
      if(mode == 0) {
         setState((short)2);
      } else {
         if(isAnimReset()) {
            setState((short)2);
            // An attrs[24] of 0 sets phase 0; any other value sets phase 50.
            if(attrs[24] == 0) {
               setPhase((short)0);
            } else {
               setPhase((short)50);
            }
         }
         if(isAnimReset()) {
            // 恢复碰撞
            clearFlag(128);
         }
      }
   }
}
