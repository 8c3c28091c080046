/*
 * Drives combat through real key presses and game ticks after a fresh stage 0 start, then reads
 * the hero's and monster's stat and attribute arrays directly. Each test positions the actors by
 * hand. It then ticks until something changes (HP drops, the action state clears or play ends),
 * with a fixed cap so a broken rule fails an assertion instead of looping. The setup zeroes
 * regeneration and critical hits first, so that every HP and MP count is exact.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * Combat in play, in a freshly started stage 0: the hero (attack 30, defence 10, 300 HP, 150 MP)
 * against the Monster id 3 (80 HP, attack 25, defence 5, 10 exp).
 */
public class CombatTest {
	/**
	 * MIDP Canvas key codes for the number keys 1, 7 and 9.
	 */
	private static final int KEY_1 = 49, KEY_7 = 55, KEY_9 = 57;
	private Hero hero;
	private Monster monster;

	@Before
	public void startStage() throws Exception {
		GameHarness.newGame();
		assertEquals(GameWorld.STATE_PLAY, GameWorld.screenState);
		hero = GameWorld.hero;
		hero.stats[34] = hero.stats[35] = 0; // no HP/MP regeneration during the counts
		hero.stats[36] = 0; // no critical hits
		monster = (Monster) GameWorld.findActor(3);
	}

	/** The monster 20 px in front of the hero, both facing right: it looks away and does not fire. */
	private void monsterInReach() {
		hero.setFacing((short) 1);
		monster.setPosition((short) (hero.getX() + 20), hero.getY());
		monster.setFacing((short) 1);
	}

	/**
	 * Presses FIRE, then ticks at most 30 times, stopping on the first tick the monster's HP
	 * changes, so the assertions see the state just after the blow lands.
	 */
	private void strike() {
		int hp = monster.stats[4];
		GameHarness.press(GameHarness.FIRE);
		for (int i = 0; i < 30 && monster.stats[4] == hp; i++) {
			GameHarness.tick(1);
		}
	}

	/** The monster 80 px right of the hero, facing it: the hero is in its arc and it fires. */
	private void tickUntilShot() {
		monster.setPosition((short) (hero.getX() + 80), hero.getY());
		monster.setFacing((short) 0);
		int hp = hero.stats[4];
		for (int i = 0; i < 100 && hero.stats[4] == hp; i++) {
			GameHarness.tick(1);
		}
	}

	/**
	 * Float texts are held as String arrays; element 0 is the shown text.
	 */
	private static String lastText(Actor actor) {
		return ((String[]) actor.floatTexts.lastElement())[0];
	}

	@Test
	public void heroAttackDealsTenPercentPlusNinetyPercentOfExcessAndStaggers() {
		monsterInReach();
		strike();
		// 30 * 10 / 100 = 3, plus (30 - 5) * 90 / 100 = 22 by integer division, so 80 - 25 = 55 HP
		// are left.
		assertEquals(80 - (30 * 10 / 100 + (30 - 5) * 90 / 100), monster.stats[4]);
		assertEquals(6, monster.attrs[3]);
	}

	@Test
	public void defenceAboveTheAttackStillTakesTenPercent() {
		monster.stats[9] = 50;
		monsterInReach();
		strike();
		assertEquals(80 - 30 * 10 / 100, monster.stats[4]);
	}

	@Test
	public void killGivesExperienceAndLevelsUpAsOftenAsItCovers() {
		monster.stats[4] = 10;
		// Here stats[10] is the experience the monster gives: 28 - 10 - 15 = 3 left over at level
		// 3, which the next asserts check.
		monster.stats[10] = 28; // level 2 needs 10, level 3 another 15: 3 left over
		monsterInReach();
		strike();
		assertTrue(monster.hasFlag(128));
		assertEquals(8, monster.attrs[3]);
		assertEquals(3, hero.stats[0]);
		assertEquals(3, hero.stats[10]);
		assertEquals(20, hero.stats[26]);
		// Two level-ups at +5 attack and +4 defence each take 30 to 40 and 10 to 18.
		assertEquals(30 + 2 * 5, hero.stats[8]);
		assertEquals(10 + 2 * 4, hero.stats[9]);
	}

	@Test
	public void mpSkillIsRefusedWithoutMpThenCostsMpAndCoolsDown() {
		int cost = AnimTable.skillCost((byte) 1);
		hero.stats[6] = cost - 1;
		GameHarness.press(KEY_1);
		// The refusal must leave MP untouched and the hero idle (attrs[3] 0).
		assertEquals("魔法不足", lastText(hero));
		assertEquals(cost - 1, hero.stats[6]);
		assertEquals(0, hero.attrs[3]);

		hero.stats[6] = 150;
		GameHarness.press(KEY_1);
		assertEquals(150 - cost, hero.stats[6]);
		assertEquals(5, hero.attrs[3]);
		assertEquals(5, hero.extraByte);
		// Waits up to 30 ticks for the skill's action to end, so the next press meets only the
		// cooldown.
		for (int i = 0; i < 30 && hero.attrs[3] != 0; i++) {
			GameHarness.tick(1);
		}
		GameHarness.press(KEY_1);
		assertEquals("技能未就绪", lastText(hero));
		assertEquals(150 - cost, hero.stats[6]);
		assertEquals(0, hero.attrs[3]);

		// The wait is skill 1's stat 13 scaled by 1000 / frameRate ticks; after it, the same key
		// is accepted and MP is charged a second time.
		GameHarness.tick(AnimTable.statValue(1, 13) * 1000 / GameWorld.frameRate);
		GameHarness.press(KEY_1);
		assertEquals(150 - 2 * cost, hero.stats[6]);
	}

	@Test
	public void rageSkillIsPaidFromRageNotMp() {
		int cost = AnimTable.skillCost((byte) 0);
		hero.stats[44] = cost - 1;
		GameHarness.press(KEY_9);
		assertEquals("怒气不足", lastText(hero));
		assertEquals(cost - 1, hero.stats[44]);

		hero.stats[44] = 100;
		GameHarness.press(KEY_9);
		assertEquals(100 - cost, hero.stats[44]);
		// MP stays at its starting 150, which shows that the rage skill draws only on stats[44].
		assertEquals(150, hero.stats[6]);
		assertEquals(4, hero.extraByte);
	}

	@Test
	public void keyOfAnUnlearnedSkillDoesNothing() {
		int texts = hero.floatTexts.size();
		GameHarness.press(KEY_7);
		// With nothing learned on key 7, no state, MP, rage or float text may change.
		assertEquals(0, hero.attrs[3]);
		assertEquals(150, hero.stats[6]);
		assertEquals(100, hero.stats[44]);
		assertEquals(texts, hero.floatTexts.size());
	}

	@Test
	public void skillKeyPressedAsTheHeroStopsWalkingIsPerformed() {
		GameHarness.world.keyPressed(GameHarness.RIGHT);
		GameHarness.tick(3);
		// attrs[3] is 1 while walking; releasing the key and pressing 1 at once must still start
		// the skill (state 5).
		assertEquals(1, hero.attrs[3]);
		GameHarness.world.keyReleased(GameHarness.RIGHT);
		GameHarness.press(KEY_1);
		assertEquals(150 - AnimTable.skillCost((byte) 1), hero.stats[6]);
		assertEquals(5, hero.attrs[3]);
		assertEquals(5, hero.extraByte);
	}

	@Test
	public void bulletInASlotClearedMidAnimationStartsItsOwnAnimation() {
		Bullet.clearAll();
		Bullet first = Bullet.spawn(null, 5, 2, 12, 12, 200, 200, 0, 0, 0, 0, 25, monster, false);
		GameHarness.tick(2);
		assertTrue(first.timers[0] > 0);
		Bullet.clearAll(); // as a new world does
		Bullet next = Bullet.spawn(null, 5, 2, 13, 12, 200, 200, 0, 0, 0, 8, 25, monster, false);
		// clearAll frees slot 0, so spawn hands back the same object; both timers must be reset
		// rather than carried over from the earlier animation.
		assertSame(first, next);
		assertEquals(0, next.timers[0]);
		assertEquals(0, next.timers[1]);
	}

	@Test
	public void monsterBulletHurtsTheHero() {
		tickUntilShot();
		// 25 * 10 / 100 = 2 plus (25 - 10) * 90 / 100 = 13, so the hero keeps 285 of 300 HP.
		assertEquals(300 - (25 * 10 / 100 + (25 - 10) * 90 / 100), hero.stats[4]);
		assertEquals(6, hero.attrs[3]);
	}

	@Test
	public void chestOpenedByADoubleTapDropsItsItemThatIsAppliedOnPickUp() {
		Actor chest = GameWorld.findActor(5);
		hero.stats[6] = 50;
		hero.setPosition((short) 70, (short) 276); // inside the chest's box
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(2, chest.attrs[3]);
		hero.setPosition((short) 200, (short) 200); // away while the drop scatters
		Projectile drop = null;
		// Takes the last Projectile in the actor table as the chest's drop.
		for (Actor actor : GameWorld.actors) {
			if (actor instanceof Projectile) {
				drop = (Projectile) actor;
			}
		}
		assertNotNull("the chest's certain drop", drop);
		GameHarness.tick(6); // it scatters, then lands
		assertEquals(50, hero.stats[6]);
		hero.setPosition(drop.getX(), drop.getY());
		GameHarness.tick(1);
		assertNull(GameWorld.actors[drop.attrs[1]]);
		// The drop is gone from its slot and has added 60 MP, 50 to 110, only once the hero stands
		// on it.
		assertEquals(50 + 60, hero.stats[6]);
	}

	@Test
	public void companionShowsTheAnimationOfItsHpAfterEachBlow() {
		Actor companion = GameWorld.findActor(8);
		hero.setFacing((short) 1);
		companion.setPosition((short) (hero.getX() + 20), hero.getY());
		// 25 damage a blow from 100 HP: 75, then 50 (at most 60: animation 1), then 25 (at most 30: 2)
		for (int anim = 0; anim < 3; anim++) {
			int hp = companion.stats[4];
			GameHarness.press(GameHarness.FIRE);
			for (int i = 0; i < 30 && companion.stats[4] == hp; i++) {
				GameHarness.tick(1);
			}
			// One more tick before reading attrs[7], the animation index chosen from the new HP.
			GameHarness.tick(1);
			assertEquals(75 - 25 * anim, companion.stats[4]);
			assertEquals(anim, companion.attrs[7]);
			for (int i = 0; i < 30 && hero.attrs[3] != 0; i++) {
				GameHarness.tick(1);
			}
		}
	}

	@Test
	public void uncollectedDropExpiresUnapplied() {
		hero.stats[4] = 100;
		Projectile drop = Projectile.createAt((byte) 1, 0, (short) (hero.getX() + 80), hero.getY());
		int slot = drop.attrs[1];
		// The drop survives 6 + 180 ticks and is removed on the next one, without touching the
		// hero's HP.
		GameHarness.tick(6 + 180);
		assertSame(drop, GameWorld.actors[slot]);
		GameHarness.tick(1);
		assertNull(GameWorld.actors[slot]);
		assertEquals(100, hero.stats[4]);
	}


	@Test
	public void heroDeathEndsPlayAfterTheDeathAnimation() {
		hero.stats[4] = 10;
		tickUntilShot();
		assertEquals(0, hero.stats[4]);
		assertEquals(8, hero.attrs[3]);
		AnimationSet set = GameWorld.animSets[hero.attrs[6]];
		int animation = 0;
		for (int f = 0; f < set.getFrameCount(hero.attrs[7]); f++) {
			animation += set.getDuration(hero.attrs[7], f);
		}
		int ticks = 0;
		while (ticks < 100 && GameWorld.screenState == GameWorld.STATE_PLAY) {
			GameHarness.tick(1);
			ticks++;
		}
		assertEquals(GameWorld.STATE_TITLE, GameWorld.screenState);
		assertEquals(-1, MenuScreen.getScreenId());
		// Play must end only after at least the summed frame durations of the death animation, not
		// on the killing blow.
		assertTrue("play ended " + ticks + " ticks after the death, the animation lasts " + animation, ticks > animation);
	}
}
