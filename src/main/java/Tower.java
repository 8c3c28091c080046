/*
 * An enemy driven by a state machine. onReset copies its configuration from attrs into stats, and
 * update forces state 8 once stats[4] reaches 0, then lets the base class run before handling
 * custom states 11 to 16. The idle, walk and AI states choose between walking, attacking, guarding
 * and a turn-away move by testing three arcs around the facing, while receiveAttack and
 * takeHitFrom may refuse a hit and switch to guarding. onAttack damages touching heroes and, for
 * extraByte 2, fires a Bullet at the first hero. Turning and guarding overwrite stats[2] for a
 * while, and savedAttack carries the value to restore across frames.
 */
import javax.microedition.lcdui.Graphics;

// 复杂类型的敌人实例
public final class Tower extends PathSprite {
   // 各状态、各方向对应的动画帧
   public static final short[][] stateFrames = {
		 {  0,  0,  1,  2 },
		 {  3,  3,  4,  5 },
		 {  0,  0,  1,  2 },
		 {  0,  0,  1,  2 },
		 {  3,  3,  4,  5 },
		 {  6,  6,  7,  8,  9,  9, 10, 11, 12, 12, 13, 14 },
		 { 18, 18, 19, 20, 21, 21, 22, 23, 24, 24, 25, 26, 27, 27, 28, 29 },
		 { 15, 15, 16, 17 },
		 { 33, 33, 34, 35 },
		 {  3,  3,  4,  5 },
		 {  0,  0,  1,  2 },
		 {  3,  3,  4,  5 },
		 {  3,  3,  4,  5 },
		 { 30, 30, 31, 32 },
		 { 36, 36, 37, 38 },
		 { 39, 39, 41, 40 },
		 { 63, 63, 64, 65 },
	};

   /**
    * Attack value read after each reset; slot 0 stores it in slotSaved before cutting stats[2].
    */
   public short baseAttack;
   /**
    * Set on the first entry into state 0 after a reset, so the state 16 detour in setState happens
    * once per reset.
    */
   public boolean triggered = false;
   /**
    * Set by updateAi; the next onIdle clears it and starts the turn state 15.
    */
   private boolean pendingTurn = false;

   // 转向前保存的属性值
   private int savedAttack = 4;

   // 复位敌人状态
   @Override
   public final void onReset() {
      // A fresh array on each reset, so stats not copied below start at 0.
      stats = new int[49];

      // 复制属性到动态属性
      stats[8] = attrs[33];
      stats[9] = attrs[34];
      stats[35] = attrs[28];
      stats[36] = attrs[27];
      stats[33] = attrs[26];
      stats[34] = attrs[25];
      stats[2] = attrs[22];
      stats[3] = attrs[23];
      stats[21] = attrs[24];
      stats[38] = attrs[35];
      stats[41] = attrs[36];
      stats[37] = attrs[37];
      stats[40] = attrs[39];
      stats[39] = attrs[40];
      stats[12] = attrs[45];
      stats[18] = attrs[46];
      stats[13] = attrs[47];
      stats[19] = attrs[48];
      stats[14] = attrs[49];
      stats[20] = attrs[50];
      stats[4] = stats[5] = attrs[57];
      stats[10] = attrs[58];
      stats[24] = attrs[56];
      stats[23] = attrs[51];
      stats[25] = attrs[52];
      stats[44] = attrs[31];
      stats[42] = attrs[30];
      stats[43] = attrs[32];
      stats[45] = attrs[29];
      stats[46] = attrs[59];
      stats[47] = attrs[60];
      stats[48] = attrs[61];

      super.onReset();

      triggered = false;
      baseAttack = (short)stats[2];
   }

   // 通用的属性效果
   @Override
   public final void startSlot(byte slot, int duration, short value) {
      slotActive[slot] = true;
      // Duration becomes duration*1000/80 timer units, so 2 gives 25 and 3 gives 37 after
      // truncation.
      slotTimers[slot] = duration * 1000 / 80;//处理效果时间
		
      switch(slot) {
         case 0: // 降低攻击力一定比例
            slotSaved[slot] = baseAttack;
            // Example: stats[2] of 10 with value 60 gives 10*40/100 = 4; a value of 100 gives 0,
            // which the floor below turns into 2.
            stats[2] = stats[2] * (100 - value) / 100;
            if(stats[2] <= 0) {
               // 最低保留为2
               stats[2] = 2;
            }
            break;
         case 1: 
            slotSaved[slot] = value; 
            break;
         case 2: 
            // While slot 2 is active the random guard in receiveAttack and takeHitFrom is off, and
            // onIdle takes no new action.
            slotSaved[slot] = 0;
            setState((short)0);
            break;
         default:
            // 其他效果未定义
            break;
      }
   }
   
   // 画出敌人和效果
   @Override
   public final void paint(Graphics g, int xOnMap, int yOnMap) {
      // 绘画敌人本身
      super.paint(g, xOnMap, yOnMap);
   }
	
   // 是否能被子弹击中
   @Override
   public final boolean receiveAttack(Bullet src) {
      // 部分状态下不会受到攻击
      if(attrs[3] == 7 || attrs[3] == 2 
         || (attrs[3] == 6 && hitTimer > 0)) {
         return false;
      }
      
      // The guard chance depends on the hero's direction: stats[39] when it matches the facing, a
      // third of it when it is the opposite direction, two thirds otherwise; a stats[39] of 30
      // gives 30, 10 and 20.
      if(GameUtils.rollPercent(directionToActor(GameWorld.hero) == 
         attrs[15] ? stats[39]:(getOppositeDir() == directionToActor(GameWorld.hero) ? 
         stats[39]/3 : stats[39]/3*2)) && !slotActive[2]) {
         // 随机进入防御
         setState((short)7);
         return false;
      }
      
      return super.receiveAttack(src);
   }
	
   @Override
   public final boolean takeHitFrom(Actor attacker) {
      if(attrs[3] == 7 || attrs[3] == 2 
         || (attrs[3] == 6 && hitTimer > 0)) {
         return false;
      }
		
      if(GameUtils.rollPercent(directionToActor(GameWorld.hero) == 
         attrs[15] ? stats[39]:(getOppositeDir() == directionToActor(GameWorld.hero) ? 
         stats[39]/3 : stats[39]/3*2)) && !slotActive[2]) {
         // 随机进入防御
         setFacing(directionToActor(attacker));
         setState((short)7);
         return false;
      } else {
         if(attrs[3] == 15) {
            // Being hit mid-turn ends the turn at once: the facing flips and stats[2] gets back
            // the value onIdle saved.
            attrs[15] = getOppositeDir();
            stats[2] = savedAttack;
         }
		
         // attacker is cast to Hero, so it must be one. Combo step 2 starts slot 0, which cuts
         // attack by 60% for 4, that is 50 timer units.
         if(((Hero)attacker).comboIndex == 2) {
            // 特定连击段触发减速效果
            startSlot((byte)0, 4, (short)60);
         }
			
         // When stats[48] matches the combo step, stats[9] drops by the attacker's attack for this
         // one hit, so 20 and 8 give 12, and is then restored.
         if(stats[48] == ((Hero)attacker).comboIndex) {
            // 对应连击段时临时降低防御
            int savedDefence = stats[9];
            stats[9] -= ((Hero)attacker).getAttack();
            boolean hit = super.takeHitFrom(attacker);
            stats[9] = savedDefence;
            return hit;
         } else {
            return super.takeHitFrom(attacker);
         }	
      }
   }
	
   // 判断玩家是否处在防御范围内
   public final boolean canGuardPlayer() {
      // 防守角度判断
      return GameUtils.isWithinArc(Actor.dirToAngle(
         attrs[15]), attrs[8], attrs[9], stats[44], stats[42], GameWorld.hero.attrs[8], GameWorld.hero.attrs[9]);
   }
   
   // 判断攻击是否命中英雄
   public final boolean hitTouchingHeroes() {
      boolean hit = false;
      // 遍历所有英雄
      for(int i = 0; i < GameWorld.heroes.length; i++) {
         // Tests the tower's own bounds against each hero and keeps going after a hit, so one
         // check can strike several heroes.
         if(GameUtils.rectsIntersect(getBounds(), GameWorld.heroes[i].getBoundsAtPos())) {
            if(GameWorld.heroes[i].takeHitFrom(this)) {
               hit = true;
            }
         }
      }
      return hit == true;
   }
	
   // 判断玩家是否处在攻击范围内
   public final boolean canAttackPlayer() {
      // 检测攻击角度
      return GameUtils.isWithinArc(Actor.dirToAngle(
         attrs[15]), attrs[8], attrs[9], stats[33], stats[34], GameWorld.hero.attrs[8], GameWorld.hero.attrs[9]);
   }
	
   // 判断是否需要追逐玩家
   public final boolean canChasePlayer() {
      // 检测追击角度
      return GameUtils.isWithinArc(Actor.dirToAngle(
         attrs[15]), attrs[8], attrs[9], stats[35], stats[36], GameWorld.hero.attrs[8], GameWorld.hero.attrs[9]);
   }
	
   public final Actor getPlayer() {
      return GameWorld.hero;
   }

   // 调整动作帧
   @Override
   public final void onChanged() {
      byte j = 0;
      switch(attrs[3]) {
         case 5:
            j = extraByte;
            break;
         case 6:
            j = actionType;
            break;
         default:
            break;
      }
      // stateFrames is indexed by state, then by four entries per variant plus the facing. In
      // state 5 extraByte picks the variant and in state 6 actionType does, so state 5 with
      // extraByte 2 and facing 1 reads index 9, frame 12; other states use variant 0.
      super.setAnimIndex(stateFrames[attrs[3]][(j << 2) + attrs[15]]);
   }

   // 强制设置状态
   @Override
   public final void setState(short state) {
      super.setState(state);

      // setState(16) re-enters this override but matches neither branch, so the detour does not
      // recurse; a stats[47] of -1 disables it.
      if (state == 0) {
         // 首次进入待机时切换到状态16
         if(triggered == false) {
            triggered = true;
            if (stats[47] > -1) {
            	setState((short)16);
                setAnimIndex((short)stats[47]);
            }
         }
      } else if (state == 10) {
         if (stats[47] > -1) {
            setAnimIndex((short)stats[47]);
         }
      }
   }

   @Override
   public final boolean update() {
      // 血量为0触发死亡
      if (stats[4] <= 0 && attrs[3] != 8) {
         setState((short)8);
      }

      // A true result from the base update ends this frame before any custom state runs.
      if(super.update()) {
         return true;
      }

      // States 11 to 14 report true to the caller; 15 and 16 fall through to false.
      switch(attrs[3]) {
         case 11:
            updateAi();
            return true;
         case 12:
            return true;
         case 13:
            updateRecover();
            return true;
         case 14:
            updateRest();
            return true;
         case 15:
            updateRotate();
            break;
         case 16:
            updateCooldown();
            break;
         default:
            break;
      }

      return false;
   }
	
   // 待机状态
   @Override
   public final void onIdle() {
      if(pendingTurn) {
         pendingTurn = false;
         // Turning rewrites stats[2] every frame. The value kept here is put back in updateRotate
         // or takeHitFrom.
         savedAttack = stats[2];
         // 朝向与玩家相反的方向
         attrs[15] = Actor.opposite(directionToActor(getPlayer()));
         // The tower first faces away from the player and state 15 walks that way; updateRotate
         // flips the facing back when the animation ends.
         setState((short)15);
      } else {
         // frameStep counts idle frames before a new decision; the 10 set by onState1 holds the
         // tower for 10 updates.
         if(frameStep > 0) {
            --frameStep;
         } else if(slotActive[2]) {
            ;
         } else if(canAttackPlayer()) {
            setState((short)11);
         } else {
            setState((short)1);
         }
      }
   }
	
   @Override
   public final void onState1() {
      // A blocked step turns the tower around and pauses it, but the checks below still run, so a
      // player in the attack arc overrides that pause.
      if(stepInDirection(attrs[15]) ==  false) {
         setFacing(getOppositeDir());
         frameStep = 10;
         setState((short)0);
      }
      
      if(canAttackPlayer()) {
         setState((short)11);
      } else if(isAnimReset()) {
         // Each time the walk animation loops, a random facing 0 to 3 is chosen and the tower
         // rests for 10 frames.
         setFacing((short)GameUtils.randomInt(4));
         frameStep = 10;
         setState((short)0);
      }
   }

   // 转向状态：按动画帧移动，结束后掉头
   public final void updateRotate() {
      short animId = this.attrs[6];
      AnimationSet anim = GameWorld.animSets[animId];
      short frame = stateFrames[this.attrs[3]][this.attrs[15]];
      // During the turn stats[2] carries the animation's per-frame value, the same swap onGuard
      // makes around stepInDirection.
      stats[2] = anim.getTertiaryGroup(frame, this.animState[0]);
      stepInDirection(this.attrs[15]);
      if(isAnimReset()) {
         stats[2] = savedAttack;
         this.attrs[15] = getOppositeDir();
         setState((short)0);
      }
   }

   // 动画结束后面向玩家
   public final void updateCooldown() {
      if(isAnimReset()) {
         // After the state 16 animation the tower faces the player; triggered is already set, so
         // state 0 now sticks.
         attrs[15] = directionToActor(getPlayer());
         setState((short)0);
      }
   }

   // 动画结束后进入状态14
   public final void updateRecover() {
      if(isAnimReset()) {
         // Hurt type 2 chains states 13, 14 and then 0, each waiting for its animation to finish.
         setState((short)14);
      }
   }
	
   // 动画结束后回到待机
   public final void updateRest() {
      if(isAnimReset()) {
         setState((short)0);
      }
   }
   
   // 追击玩家并选择攻击方式
   public final void updateAi() {
      ++animTick;
      // The facing is refreshed on the first tick or on each animation loop, and only when
      // busyTimer is 0; busyTimer is then loaded from stats[41].
      if((animTick == 1 || isAnimReset()) && busyTimer == 0) {
         // 更新方向
         setFacing(directionToActor(GameWorld.hero));
         busyTimer = (byte)stats[41];
      }
      // 朝当前方向移动
      boolean moved = this.stepInDirection(this.attrs[15]);
      // Losing the attack arc or being blocked returns to idle with a 15-frame pause, but the
      // attack and guard choices below still run this frame.
      if(!canAttackPlayer() || !moved) {
         frameStep = 15;
         setState((short)0);
      }
      
      // 处于攻击距离则攻击
      if(canChasePlayer() && cooldown == 0) {
         // With stats[46] above 0 this attack picks extraByte 0 or 1 evenly; otherwise, stats[37]
         // percent of the time, it picks 2 when the animation is at its start.
         if(stats[46] > 0) {
            // 50%机率选择攻击动作
            if(GameUtils.rollPercent(50)) {
               extraByte = 1;
            } else {
               extraByte = 0;
            }
         } else {
            if(GameUtils.rollPercent(stats[37])) {
               if(isAnimReset()) {
                  extraByte = 2;
                  setState((short)5);
               }
            } else {
               if(GameUtils.rollPercent(50)) {
                  extraByte = 1;
               } else {
                  extraByte = 0;
               }
            }
         }
         // Entered with whatever extraByte holds. extraByte 2 fires a bullet in onAttack only when
         // stats[46] is 1.
         setState((short)5);
      } else if(canGuardPlayer() && GameUtils.rollPercent(stats[43])) {
         // 准备转向
         pendingTurn = true;
         // onIdle reads pendingTurn, saves stats[2] and starts the turn.
         setState((short)0);
      } else if(canAttackPlayer() && cooldown == 0) {
         // In the attack arc but not the chase arc, only a tower with stats[46] above 0 acts,
         // choosing extraByte 2 with a chance of stats[37] percent.
         if(stats[46] > 0) {
            if(GameUtils.rollPercent(stats[37])) {
               if(isAnimReset()) {
                  // 触发射击
                  extraByte = 2;
                  setState((short)5);
               }
            }
         }
      }
   }
   
   // 攻击状态
   @Override
   public final void onAttack() {
      // 累加帧位移
      if(dirty == false && getFrameExtraTicks() > 0) {
         // Extra frame ticks are added only while dirty is false; dirty takes the result of the
         // latest hit check.
         animState[1] += getFrameExtraTicks();
      }
      if(isFrameEnd()) {
         stepForward();
         // 击中判断
         if(hasAttackFlag()) {
            dirty = hitTouchingHeroes();
            // 根据攻击动画发射子弹
            if(extraByte == 2 && stats[46] == 1) {
               short[] bounds = getBounds();
               // 计算目标角度
               int toHeroX = GameWorld.heroes[0].attrs[8] - bounds[0];
               // Aims from bounds[0], bounds[1] at a point 18 units above the first hero's
               // position.
               int toHeroY = GameWorld.heroes[0].attrs[9] - 18 - bounds[1];
               int dir = GameUtils.computeAngle(toHeroX, toHeroY);
               // The angle is reduced to one of 16 sectors and sector + 46 picks the bullet frame.
               // Flags 5 let the bullet move without tile checks and hit heroes, and the angle is
               // passed in 256 steps.
               short sector = Actor.angleSector(dir, 16);
               // 向英雄发射子弹
               Bullet.spawn(null, 5, attrs[6], sector + 46, 
                  62, bounds[0], bounds[1], 0, 0, dir, 13, stats[8], this, false);
            }
         }
      }

      if(isAnimReset()) {
	         cooldown = (short)stats[38];//设置敌人发动下次攻击的时间
	         setState((short)0);
      }
   }
	
   @Override
   public final void onHurt() {
      boolean endEarly = false;
		
      ++animTick;
      switch(actionType) {
         case 0:
            stepOnce();
            break;
         case 1:
            jumpBy();
            break;
         case 2:
            jumpBy();
            // Type 2 may end early, with a 1 in 100 chance per update, once its last frame is
            // reached and animState[1] exceeds 20.
            if(animState[0] + 1 >= GameWorld.animSets[attrs[6]].frameCounts[attrs[7]] 
               && animState[1] > 20 && GameUtils.rollChance(1, 100)) {
               endEarly = true;
            }
            break;
         default:
            break;
      }
		
      // animTick above 1 skips the first update of the hurt state.
      if(endEarly || animTick > 1 && isAnimReset()) {
         if(actionType == 2) {
            setState((short)13);
         } else {
            setState((short)0);
         }
         actionType = 0;
      }
   }

   // 防御状态
   @Override
   public final void onGuard() {
      ++animTick;
      if(animTick == 1) {
         // 浮动文字
         addFloatText(-1, "防御");
      }
      
      // stats[2] carries the animation value only for the backward step and is restored in the
      // same call.
      short savedAttack = (short)stats[2];
      stats[2] = GameWorld.animSets[this.attrs[6]].getTertiaryGroup(this.attrs[7], this.animState[0]);
      stepInDirection(this.getOppositeDir());
      stats[2] = savedAttack;

      if(isAnimReset()) {
         // 随机反击
      	if(GameUtils.rollPercent(stats[40])) {
      		extraByte = 0;
            setState((short)5);
         } else {
            setState((short)0);
         }
      }
   }
	
   // 死亡动画结束时按概率生成物品
   @Override
   public final void onDeath() {
      if(isAnimReset() && pathDone == false) {
         // 对齐到所在格子的坐标
         int startX = attrs[8] / TileMap.tileWidth() * TileMap.tileWidth() + 1;
         int startY = attrs[9] / TileMap.tileHeight() * TileMap.tileHeight() + 1;

         // Each drop rolls attrs[41] percent on its own, so none, some or all three can appear. A
         // positive attrs[44] creates that many type 2 items, each passed attrs[44].
         if(GameUtils.rollPercent(attrs[41]) && attrs[43] >= 0) {
            Projectile.createAt((byte)1, attrs[43], (short)startX, (short)startY);
         }

      	if(GameUtils.rollPercent(attrs[41]) && attrs[42] >= 0) {
      		Projectile.createAt((byte)1, attrs[42], (short)startX, (short)startY);
         }

      	if(GameUtils.rollPercent(attrs[41]) && attrs[44] > 0) {
		   	for(int i = 0; i < attrs[44]; i++) {
               Projectile.createAt((byte)2, attrs[44], (short)startX, (short)startY);
            }
         }
      }

      // 清除地图上的占位标记
      TileMap.setCell((byte)1, attrs[8], attrs[9], (byte)0xFF);

      super.onDeath();
   }
}
