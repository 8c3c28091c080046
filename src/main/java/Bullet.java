/*
 * Keeps a fixed pool of 40 projectiles that spawn hands out and remove returns. freeIndex points
 * at the lowest slot believed free, and fields[0] holds a slot's own index, or -1 when the slot is
 * idle. updateAll steps each live bullet once per frame from the highest slot down: it advances
 * the animation, tests the frame's hit rectangle against heroes and flagged actors, then moves the
 * bullet or sends it to onCollide. A bullet that collides either disappears at once or plays its
 * hit frame and is removed when that animation finishes. Each live bullet also writes its slot
 * marker into map layer 3 at its position.
 */
import javax.microedition.lcdui.Graphics;

//子弹
public final class Bullet {
   // 子弹池，空闲位置，数量
   public static Bullet[] pool = new Bullet[40];		
   /**
    * Lowest slot spawn will use next; it equals pool.length when the pool is full, and spawn then
    * returns null.
    */
   private static int freeIndex = 0;
   public static int count = 0;

   // 子弹数据 
   public int[] fields = new int[18];
   /**
    * Animation position advanced by animate; setFrame zeroes both entries, and isReady reports
    * true when both are 0 again.
    */
   public short[] timers = new short[2];
	
   // 子弹发出的角色
   public Actor owner;
   
   static {
      for(int i = 0; i < pool.length; i++) {
         pool[i] = new Bullet();
         // A fields[0] of -1 marks a slot free; a live bullet stores its own index there.
         pool[i].fields[0] = -1;
      }
   }
	
   /**
    * Returns the configured bullet, or null when an angle is outside 0..359, the pool is full, or
    * flag 2 is set and layer 1 at the spawn point holds a value above -1.
    */
   public static final Bullet spawn(String str, int flags, int animId, int frame, int hitFrame, int x, int y, int accelAngle, int accel, int angle, int speed, int power, Actor owner, boolean inDegrees) {
      if (accelAngle >= 0 && accelAngle < 360 && angle >= 0 && angle < 360) {
         if (freeIndex == pool.length) {
            return null;
         } else {
            // 对地图障碍物生效时，出生点不能有障碍物
            if ((flags & 2) != 2 || TileMap.getCell((byte)1, x, y) <= -1) {
               if (inDegrees) {
                  // Converts degrees to the 256-step circle: 90 becomes 64 and 359 becomes 255.
                  // The range check above runs before this, whatever the unit.
                  accelAngle = accelAngle * 256 / 360;
                  angle = angle * 256 / 360;
               }

               Bullet bullet = pool[freeIndex];
               // Layout: 0 slot index, 1 collided flag, 2 behaviour flags, 3 animation set, 4
               // current frame, 5 hit frame or -1, 6 and 7 position, 8 speed, 9 acceleration, 10
               // and 11 velocity, 12 and 13 acceleration parts, 14 acceleration angle, 15 travel
               // angle, 16 power.
               bullet.fields[0] = freeIndex;
               bullet.fields[1] = 0;
               bullet.fields[2] = flags;
               bullet.fields[3] = animId;
               bullet.setFrame(frame);
               bullet.fields[5] = hitFrame;
               bullet.fields[14] = accelAngle;
               bullet.fields[15] = angle;
               bullet.fields[6] = x;
               bullet.fields[7] = y;
               bullet.fields[8] = speed;
               bullet.fields[9] = accel;
               // Acceleration and velocity are split into parts once here; updateAll only adds
               // them each frame unless flag 0x100 recomputes them.
               bullet.fields[12] = GameUtils.scaleByCosine(accel, accelAngle);
               bullet.fields[13] = GameUtils.scaleBySine(accel, accelAngle);
               bullet.fields[10] = GameUtils.scaleByCosine(speed, angle);
               bullet.fields[11] = GameUtils.scaleBySine(speed, angle);
               bullet.fields[16] = power;
               bullet.owner = owner;
               // The layer 3 marker is the slot index minus 127, so slot 0 writes -127 and slot 39
               // writes -88.
               TileMap.setCell((byte)3, bullet.fields[6], bullet.fields[7], (byte)(bullet.fields[0] - 127));
               ++freeIndex;

               // Scans upward for the next free slot; if none is found, freeIndex ends at
               // pool.length. Lower slots freed later are picked up because remove lowers
               // freeIndex.
               for(int idx = freeIndex; idx < pool.length; ++idx) {
                  if (pool[idx].fields[0] < 0) {
                     freeIndex = idx;
                     break;
                  }

                  ++freeIndex;
               }

               count++;
               return bullet;
            } else {
               return null;
            }
         }
      } else {
         System.out.println("Bullet:add() illegal angle!");
         return null;
      }
   }
    
   public static final void clearAll() {
      // Marks every slot free and drops its owner, so the next spawn starts again from slot 0.
      freeIndex = 0;
      count = 0;

      for(int i = 0; i < pool.length; ++i) {
         pool[i].fields[0] = -1;
         pool[i].owner = null;
      }
   }
	
   // 重置帧信息
   private final void setFrame(int frame) {
      fields[4] = frame;
      timers[0] = 0;
      timers[1] = 0;
   }
    
   // 更新所有子弹
   public static final void updateAll() { 
      // Walks from the highest slot down, so when a bullet checks for other bullets on its tile,
      // the slots above it have already moved this frame.
      for(int i = pool.length - 1; i >= 0; i--){
         if(pool[i].fields[0] >= 0) {
            Bullet bullet = pool[i];
            boolean stopped = false;
				
            bullet.animate();
				
            // fields[1] is 1 once onCollide has switched to the hit frame; such a bullet no longer
            // moves or hits, it only waits for its animation to finish.
            if(bullet.fields[1] == 1) {
               // 子弹已碰撞，等待碰撞动画播放完毕后删除
               if(bullet.isReady() == true) {
                  bullet.remove();
               }
            } else {
               // 取得当前帧的碰撞范围
               short[] hitRect = GameWorld.animSets[bullet.fields[3]].getFrameData(
                  (byte)2, bullet.fields[4], bullet.timers[0]);
               // 判断碰撞范围是否为空
               boolean hasHitRect = !(hitRect[0] == 0 && 
                  hitRect[1] == 0 && hitRect[1] == 0 && hitRect[2] == 0);
					
               // 根据子弹坐标修正碰撞范围
               GameUtils.offsetRect(hitRect, bullet.fields[6], bullet.fields[7]);
					
               // 判断范围内是否有英雄
               if((bullet.fields[2] & 4) == 4 && hasHitRect) {
                  // Every hero is tested without breaking, so one bullet can hit several heroes in
                  // the same frame.
                  for(int j = 0; j < GameWorld.heroes.length; j++) {
                     if(GameUtils.rectsIntersect(hitRect, GameWorld.heroes[j].getBoundsAtPos())) {
                        // 判断是否能攻击到英雄
                        if(GameWorld.heroes[j].receiveAttack(bullet)) {
                           // Without flag 0x40 a successful hit stops the bullet; with it the
                           // bullet passes through and lives until its animation finishes.
                           if((bullet.fields[2] & 0x40) != 64) {
                              stopped = true;
                           }
                        }
                     }
                  }
               }
					
               // 检测是否与其他角色碰撞
               if((bullet.fields[2] & 8) == 8 || 
                  (bullet.fields[2] & 16) == 16) {
                  for(int j = 0; j < GameWorld.actorCount; j++) {
                     // Actors are visited in actorOrder; those flagged 128 or 256 and those whose
                     // class flags lack bit 1 are skipped.
                     Actor a = GameWorld.actors[GameWorld.actorOrder[j]];
                     if(a != null && a.hasFlag(128) == false 
                        && a.hasFlag(256) == false 
                        && (GameWorld.classFlags[a.attrs[0]] & 1) == 1 && a.hasFlag(128) == false) {
                        // 检测角色是否与子弹碰撞
                        if(GameUtils.rectsIntersect(hitRect, a.getBoundsAtPos())) {
                           if(a.receiveAttack(bullet)) {
                              // 停止子弹
                              if((bullet.fields[2] & 0x40) != 64) {
                                 stopped = true;
                                 // The first stopping hit ends the actor scan, so a bullet without
                                 // flag 0x40 hits at most one actor per frame.
                                 break;
                              }
                           }
                        }
                     }
                  }
               }

               // 动画播放完毕后结束
               if((bullet.fields[2] & 0x40) == 64) {
                  // For a bullet with flag 0x40, the animation returning to its start counts as
                  // the end of its flight.
                  if(bullet.isReady()) {
                     stopped = true;
                  }
               }

               // 碰撞不成立
               if(stopped == false) {
                  // 触发追踪
                  if((bullet.fields[2] & 0x100) == 256) {
                     // 由当前位置移动到玩家当前位置
                     int dir = GameUtils.computeAngle(GameWorld.hero.attrs[8] - bullet.fields[6], 
                        GameWorld.hero.attrs[9] - bullet.fields[7]);
                     // Homing points both angles at the hero every frame and rebuilds the velocity
                     // from the base speed and acceleration, which discards any speed gained from
                     // earlier acceleration.
                     bullet.fields[14] = bullet.fields[15] = dir;
								
                     // 重新设置
                     int accel = bullet.fields[9];
                     int speed = bullet.fields[8];
                     bullet.fields[12] = GameUtils.scaleByCosine(accel, dir);
                     bullet.fields[13] = GameUtils.scaleBySine(accel, dir);
                     bullet.fields[10] = GameUtils.scaleByCosine(speed, dir);
                     bullet.fields[11] = GameUtils.scaleBySine(speed, dir);
                  }
						
                  // 记录子弹的原始坐标
                  int oldX = bullet.fields[6];
                  int oldY = bullet.fields[7];
						
                  // 不能越界
                  int newX = oldX + bullet.fields[10];
                  // The step uses the velocity from before acceleration is added: a velocity of 5
                  // with an acceleration of 1 moves 5, then 6, then 7 on later frames.
                  int newY = oldY + bullet.fields[11];
                  bullet.fields[10] += bullet.fields[12];
                  bullet.fields[11] += bullet.fields[13];
                  // The bullet must stay inside both the camera's viewRect and the map.
                  // Leaving either counts as a collision.
                  if(GameUtils.isInBounds(newX, newY, Camera.viewRect[0], 
                     Camera.viewRect[1], Camera.viewRect[2] - 1, Camera.viewRect[3] - 1)  
                     && GameUtils.isInBounds(newX, newY, 0, 0, 
                     TileMap.mapWidth() - 1, TileMap.mapHeight() - 1)) {
                     // 地图障碍物碰撞检测
                     if((bullet.fields[2] & 1) == 1 || 
                        ((bullet.fields[2] & 2) == 2 && TileMap.tileAt(newX, newY) == 0)) {						
                        // 在当前存活子弹列表中找到任何与地图坐标相同的坐标，那么仍然保持layerB上面
                        int v = TileMap.tileIndexAt(bullet.fields[6], bullet.fields[7]);
                        boolean eraseMarker = true;
                        // Only higher live slots are compared; the first one on the same tile keeps
                        // the marker.
                        for(int j = pool.length - 1; j > i; j--) {
                           if(pool[j].fields[0] >= 0) {
                              int w = TileMap.tileIndexAt(pool[j].fields[6], pool[j].fields[7]);
                              if(v != w) {
                                 eraseMarker = true;
                              } else {
                                 eraseMarker = false;
                                 break;
                              }
                           }
                        }
									
                        if(eraseMarker == false) {
                           System.out.println("0");
                        }
									
                        // 没有其他子弹占用时才擦除
                        if(eraseMarker) {
                           // 擦除原位置的标记
                           TileMap.setCell((byte)3, bullet.fields[6], 
                              bullet.fields[7],  (byte)0);
                        }
								
                        // 设置最终的坐标
                        bullet.fields[6] = newX;
                        // Layer 3 is rewritten at the new cell even when the old cell was kept, so
                        // the marker follows the current position.
                        bullet.fields[7] = newY;
                        // 随着坐标更新
                        TileMap.setCell((byte)3, bullet.fields[6], bullet.fields[7], (byte)(bullet.fields[0] - 127));
                     } else {
                        // Reached when flag 1 is clear and either flag 2 is clear or the next tile
                        // is not 0; a bullet with neither flag collides on its first move.
                        bullet.onCollide();
                     } 
                  } else {
                     // A bullet with a hit frame therefore plays it at its last position inside
                     // the view and the map.
                     bullet.onCollide();
                  }	
               } else {
                  bullet.onCollide();
               }
            }
         }
      }
   }
	
   // 删除子弹
   private void remove() { 
      // Lowering freeIndex to this slot makes the next spawn reuse the lowest freed slot, which
      // keeps live bullets packed toward index 0.
      if(this.fields[0] < freeIndex) {
         freeIndex = this.fields[0];
         if(this.fields[0] < 0) {
            System.out.println("destroy(): error!");
         }
      }
      this.fields[0] = -1;
      owner = null;
      count--;
      TileMap.setCell((byte)3, this.fields[6], this.fields[7], (byte)0);
   }
   
   // 等待子弹动画完毕
   private boolean isReady() { 
      return timers[0] == 0 && timers[1] == 0;
   }
   
   // 更新子弹动画
   private void animate() { 
      GameWorld.animSets[fields[3]].advanceFrame((short)fields[4], timers);
   }

   // 绘画子弹
   public final void render(Graphics g, int xOnMap, int yOnMap) {
      GameWorld.animSets[fields[3]].draw(g, fields[4], timers[0], xOnMap, yOnMap, 
         (fields[2] & 0x20) == 32);
   }
	
   // 子弹碰撞
   public final void onCollide() { //碰撞处理
      // A hit frame of -1 frees the slot immediately; otherwise the bullet restarts on the hit
      // frame with both timers zeroed, and updateAll removes it once isReady reports the animation
      // done.
      if(fields[5] == -1) {
         remove();
      } else {
         setFrame(fields[5]);
         fields[1] = 1;
      }
   }
}
