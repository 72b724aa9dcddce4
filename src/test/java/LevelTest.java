/*
 * Plays the level data that the game loads through the emulated handset. Before each test level 1
 * is restarted and BogorsCastle.random is reset. A test then places the hero with teleport,
 * presses or holds keys, and waits for the game's own frames to apply the result. It asserts on
 * the level's private fields, read by reflection, and on BogorsCastle's static stats. Field writes
 * go through onEventThread so that no frame sees them half done. goToLevel loads later levels
 * directly, and every coordinate is tied to the positions in the level files.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Plays level 1 to 4 of the real stream.dat through the handset's keys. */
public class LevelTest {
    static Level level;

    @BeforeClass
    public static void startGame() throws Exception {
        level = Handset.startGame();
    }

    /** Each test starts a new game on level 1, as 开始 does. */
    @Before
    public void newGame() throws Exception {
        // BogorsCastle.random is static and outlives a test, so a FixedRandom set by a fight test
        // would otherwise carry over.
        BogorsCastle.random = new Random();
        Handset.onEventThread(() -> {
            // The restart and the state switch run in one event-thread task, so no frame falls
            // between them. The wait below then holds until lastFrameTime is positive, as it does
            // in startGame.
            Handset.call(level, "restartLevel", 1);
            BogorsCastle.stateMachine.switchState("Level");
        });
        Handset.waitFor(() -> (Long) Handset.get(level, "lastFrameTime") > 0, 5000);
    }

    static int hero(String axis) throws Exception {
        return (Integer) Handset.get(level, "hero" + axis);
    }

    static int state() throws Exception {
        return (Integer) Handset.get(level, "state");
    }

    static AnimatedSprite sprites(String name) throws Exception {
        return (AnimatedSprite) Handset.get(level, name);
    }

    static byte[] bytes(String name) throws Exception {
        return (byte[]) Handset.get(level, name);
    }

    static String message() {
        return BogorsCastle.instance.messageText;
    }

    /** Puts the hero, standing still, at a position in thousandths of a tile. */
    static void teleport(int x, int y, int z) throws Exception {
        // Velocities and falling are cleared as well, so no motion from before the teleport
        // carries on. A z of 999 is the top of a flat floor tile in the lowest layer.
        Handset.onEventThread(() -> {
            Handset.set(level, "heroX", x);
            Handset.set(level, "heroY", y);
            Handset.set(level, "heroZ", z);
            Handset.set(level, "velX", 0);
            Handset.set(level, "velY", 0);
            Handset.set(level, "velZ", 0);
            Handset.set(level, "falling", false);
        });
    }

    /** Goes on to the given level the way an exit does. */
    static void goToLevel(int number) throws Exception {
        Handset.onEventThread(() -> {
            // restartLevel with 0 moves on from levelNumber, so setting it to number - 1 first
            // lands on the wanted level. For example, goToLevel(2) sets 1 and then loads level 2,
            // the same number that walking through the exit reaches.
            Handset.set(level, "levelNumber", number - 1);
            Handset.call(level, "restartLevel", 0);
        });
    }

    /** The highest the hero gets while the action runs and until it stands again. */
    static int highestWhile(Handset.Action action) throws Exception {
        // Starts from the current height, so the result is never below where the hero stood.
        final int[] highest = {hero("Z")};
        // The watcher samples heroZ every 10 ms on its own thread, so a peak between two samples
        // can be missed. For that reason the tests compare against a flat top where z rests, or
        // against a lower bound.
        Thread watcher = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    highest[0] = Math.max(highest[0], hero("Z"));
                    Thread.sleep(10);
                }
            } catch (Exception stopped) {
            }
        });
        watcher.start();
        action.run();
        // Waiting until falling is false takes the landing into the sample.
        Handset.waitFor(() -> !(Boolean) Handset.get(level, "falling"), 3000);
        watcher.interrupt();
        // join makes the watcher's last write to highest[0] visible before it is returned.
        watcher.join();
        return highest[0];
    }

    @Test
    public void heroWalksInEightDirectionsIsStoppedByWallsClimbsTheRampAndFalls() throws Exception {
        // key code, then the signs of the moves along x and y: digits, then the arrow keys
        int[][] moves = {{50, 0, 1}, {56, 0, -1}, {52, -1, 0}, {54, 1, 0}, {49, -1, 1}, {51, 1, 1},
                {55, -1, -1}, {57, 1, -1}, {1, 0, 1}, {6, 0, -1}, {2, -1, 0}, {5, 1, 0}};
        // Each key is held for 300 ms from the same floor point, and only the sign of each move is
        // checked. For example, key 49 ('1') must give a smaller x and a larger y.
        for (int[] move : moves) {
            teleport(4500, 10500, 999);
            Handset.hold(move[0], 300);
            assertEquals("x after key " + move[0], move[1], Integer.signum(hero("X") - 4500));
            assertEquals("y after key " + move[0], move[2], Integer.signum(hero("Y") - 10500));
        }
        teleport(8500, 10500, 999);
        // Walking right for 800 ms from 8500 must leave the hero past his start but short of 9000,
        // where a wall stops him.
        Handset.hold(54, 800);
        assertTrue(hero("X") > 8500 && hero("X") < 9000);

        // the ramp at (6,3) leads up two layers to the top at (6,6), whose edge drops to the floor
        teleport(6500, 2500, 999);
        // The peak of 2999 is the top of layer 2, two layers above the floor at 999. After it he
        // must be back at 999 beyond y 7000, with a sprite sequence below 6, unlike the 7 that the
        // deadly fall in fallOffTheMap reaches.
        int highest = highestWhile(() -> Handset.hold(50, 2500));
        assertEquals(2999, highest);
        assertEquals(999, hero("Z"));
        assertTrue(hero("Y") > 7000);
        assertTrue(sprites("heroSprites").getSequence(0) < 6);
    }

    @Test
    public void keyFiveJumpsInMoveMode() throws Exception {
        teleport(4500, 10500, 999);
        int highest = highestWhile(() -> {
            // The 200 ms pause lets the jump set falling; without it the wait in highestWhile
            // could end before the jump begins. A peak over 2500 means more than two and a half
            // layers above the floor.
            Handset.key(53);
            Thread.sleep(200);
        });
        assertTrue(highest > 2500);
        assertEquals(999, hero("Z"));
    }

    @Test
    public void fightModeAttackKillsTheMonsterForItsXpAndDrop() throws Exception {
        // Key 48 ('0') switches to state 5 and shows its message; the second press at the end
        // switches back to state 1.
        Handset.key(48);
        assertEquals(5, state());
        assertEquals("战斗模式 开", message());
        BogorsCastle.attack = 50;
        BogorsCastle.random = new Handset.FixedRandom(49);
        Handset.onEventThread(() -> {
            ((int[][]) Handset.get(level, "enemyPos"))[0] = new int[] {2500, 8500, 1000};
            Handset.set(level, "heroX", 3200);
            Handset.set(level, "heroY", 8500);
            Handset.set(level, "facingLeft", true);
            sprites("heroSprites").setSequence(0, 0);
        });
        Handset.key(53);
        // The kill sets enemyState[0] to 1 and brings the 30 points checked here, and its drop
        // shows as itemState[3] becoming 1.
        Handset.waitFor(() -> bytes("enemyState")[0] == 1 && BogorsCastle.score == 30, 3000);
        assertEquals(1, bytes("itemState")[3]);
        Handset.key(48);
        assertEquals(1, state());
        assertEquals("战斗模式 关", message());
    }

    @Test
    public void eachItemTypeGivesItsEffect() throws Exception {
        // The sword lies in the tile at (2,10). The key lies at (5,15), the potion at (7,14) and,
        // on level 2, the shield at (3,3); the score of 110 there shows that goToLevel keeps what
        // level 1 gave.
        teleport(2500, 10500, 999);
        Handset.waitFor(() -> BogorsCastle.hasSword, 2000);
        Handset.waitFor(() -> BogorsCastle.score == 50, 2000);
        assertEquals(5, BogorsCastle.attack);
        assertEquals(2, BogorsCastle.defence);

        teleport(5500, 15500, 999);
        Handset.waitFor(() -> BogorsCastle.keyCount == 1, 2000);

        // Health is lowered first, so that the potion's raise to 10 can be seen.
        BogorsCastle.health = 3;
        teleport(7500, 14500, 999);
        Handset.waitFor(() -> BogorsCastle.health == 10, 2000);
        assertEquals("刚使用疗伤圣水!", message());

        goToLevel(2);
        teleport(3500, 3500, 999);
        Handset.waitFor(() -> BogorsCastle.hasShield, 2000);
        assertEquals(5, BogorsCastle.defence);
        Handset.waitFor(() -> BogorsCastle.score == 110, 2000);
    }

    @Test
    public void doorsOpenWithAnyKeyOrTheirOwnAndSayWhenTheKeyIsWrong() throws Exception {
        // level 1: the door at (3,17) takes any key
        teleport(3500, 16000, 999);
        // Without a key the hero held against the door stays short of y 17000 and gets the
        // wrong-key message.
        Handset.hold(50, 600);
        assertTrue(hero("Y") < 17000);
        assertEquals("使用了 \n 错误钥匙!", message());
        teleport(5500, 15500, 999);
        Handset.waitFor(() -> BogorsCastle.keyCount == 1, 2000);
        teleport(3500, 16000, 999);
        Handset.hold(50, 1000);
        // Door entry 1 is opened with the key from (5,15): it goes to state 3 and sequence 9, the
        // key is used up, and the hero walks past y 17500.
        assertEquals(3, bytes("enemyState")[1]);
        assertEquals(9, sprites("enemySprites").getSequence(1));
        assertEquals(0, BogorsCastle.keyCount);
        assertTrue(hero("Y") > 17500);

        // level 2: the door at (15,2) wants item 2, which the second monster drops
        goToLevel(2);
        teleport(7500, 1500, 999);
        Handset.waitFor(() -> BogorsCastle.keyCount == 1, 2000);
        teleport(14300, 2500, 999);
        // Clearing the message first makes sure the wrong-key text checked next comes from this
        // door and is not left over from the first half.
        BogorsCastle.instance.messageText = null;
        Handset.hold(54, 600);
        assertEquals("使用了 \n 错误钥匙!", message());
        assertEquals(0, bytes("enemyState")[2]);
        // The array is the level's own, so this write makes item 2 appear while monster 2 stays
        // alive (enemyState[2] is still 0). Touching it at (12,3) then sets it to 2, after which
        // the door opens into sequence 8.
        bytes("itemState")[2] = 1;
        teleport(12500, 3500, 999);
        Handset.waitFor(() -> bytes("itemState")[2] == 2, 2000);
        teleport(14300, 2500, 999);
        Handset.hold(54, 600);
        assertEquals(3, bytes("enemyState")[2]);
        assertEquals(8, sprites("enemySprites").getSequence(2));
    }

    /** Walks off the map's edge at y 0, which kills the hero. */
    static void fallOffTheMap() throws Exception {
        teleport(4500, 500, 999);
        // Holding 56 ('8') moves towards y 0, and the wait ends at sprite sequence 7.
        Handset.hold(56, 500);
        Handset.waitFor(() -> sprites("heroSprites").getSequence(0) == 7, 4000);
    }

    @Test
    public void deathTakesALifeAndAKeyRespawnsAtTheCheckpoint() throws Exception {
        fallOffTheMap();
        // One life is gone and health is 0; key 53 ('5') then puts the hero back where
        // fallOffTheMap placed him, with health 10 and play resumed in state 1.
        assertEquals(2, BogorsCastle.lives);
        assertEquals(0, BogorsCastle.health);
        Handset.key(53);
        assertEquals(4500, hero("X"));
        assertEquals(500, hero("Y"));
        assertEquals(999, hero("Z"));
        assertEquals(10, BogorsCastle.health);
        assertEquals(1, state());
    }

    @Test
    public void losingTheLastLifeIsGameOverAndLeadsToNameEntry() throws Exception {
        BogorsCastle.lives = 1;
        fallOffTheMap();
        // With no lives left the level goes to state 2 with won false.
        assertEquals(2, state());
        assertFalse((Boolean) Handset.get(level, "won"));
        // The key that leads on to NameEntryState is pressed only after 3.1 s of that state.
        Thread.sleep(3100);
        Handset.key(53);
        Handset.waitFor(() -> Handset.display().getCurrent() instanceof NameEntryState, 2000);
    }

    /** Walks into level 1's exit at (3,19) and on to the next level with a key. */
    static void walkThroughTheExit() throws Exception {
        teleport(3500, 18500, 999);
        Handset.hold(50, 600);
        // Touching the exit puts the level in state 6, and after 1.1 s key 5 plays on into state
        // 1.
        assertEquals(6, state());
        Thread.sleep(1100);
        Handset.key(53);
        Handset.waitFor(() -> state() == 1, 2000);
    }

    @Test
    public void theExitLoadsTheNextLevel() throws Exception {
        walkThroughTheExit();
        assertEquals(2, Handset.get(level, "levelNumber"));
        // Level 2 is 20 by 5 by 5, and the hero starts there at (500, 2500).
        assertArrayEquals(new byte[] {20, 5, 5}, bytes("levelSize"));
        assertEquals(500, hero("X"));
        assertEquals(2500, hero("Y"));
    }

    @Test
    public void bogorsKeyOpensThePrincessDoorAndTouchingHerWins() throws Exception {
        goToLevel(4);
        BogorsCastle.attack = 100;
        BogorsCastle.defence = 9;
        // Attack 100 and defence 9 with a fixed draw of 99 keep the fight with Bogor short and its
        // result fixed. The first walk, from (4500, 5800) towards y 0, only brings the message
        // checked below.
        BogorsCastle.random = new Handset.FixedRandom(99);
        teleport(4500, 5800, 999);
        Handset.hold(50, 600);
        assertEquals("救我! 钥匙在 \n 伯果那儿.", message());

        teleport(4500, 2800, 999);
        Handset.onEventThread(() -> {
            // State 5 is set directly to enter fight mode, and the hero faces right towards Bogor
            // at the moment of the strike.
            Handset.set(level, "state", 5);
            Handset.set(level, "facingLeft", false);
            sprites("heroSprites").setSequence(0, 0);
        });
        Handset.key(53);
        Handset.waitFor(() -> bytes("enemyState")[0] == 1 && BogorsCastle.score == 1000, 3000);
        // Bogor's 1000 XP bring both level-ups at once
        assertEquals(2, BogorsCastle.heroLevel);
        assertEquals(20, BogorsCastle.maxHealth);
        teleport(3500, 3500, 999);
        // The key that Bogor drops at (3,3) is taken once its item state reaches 2.
        Handset.waitFor(() -> bytes("itemState")[0] == 2, 2000);

        teleport(4500, 5200, 999);
        // Key 48 turns fight mode off again, so the hold of key 50 that follows walks through the
        // opened door to the princess. The door reaches state 3, won is set, and the score ends at
        // 3010.
        Handset.key(48);
        Handset.hold(50, 1500);
        assertEquals(3, bytes("enemyState")[1]);
        assertTrue((Boolean) Handset.get(level, "won"));
        assertEquals(2, state());
        assertEquals(3010, BogorsCastle.score);
    }

    @Test
    public void heroStandsOnTheTopmostLayerAndWalksOffIt() throws Exception {
        goToLevel(3);
        // the top of the pillar at (1,1) is in layer 19, the climb's topmost
        teleport(1500, 1500, 19999);
        // Waiting for a frame after the teleport proves that z 19999 survives a frame of play and
        // is not just the value that was written.
        long teleported = (Long) Handset.get(level, "lastFrameTime");
        Handset.waitFor(() -> (Long) Handset.get(level, "lastFrameTime") > teleported, 2000);
        assertEquals(19999, hero("Z"));
        // Walking right past x 2000 leaves the pillar's tile, and the hero must then fall below
        // layer 19.
        Handset.hold(54, 600);
        assertTrue(hero("X") > 2000);
        Handset.waitFor(() -> !(Boolean) Handset.get(level, "falling"), 3000);
        assertTrue(hero("Z") < 19000);
    }

    @Test
    public void starPausesToTheStatusScreenAndResumesAsTheHostDoes() throws Exception {
        // Key 42 ('*') toggles between the status screen, state 3, and play, state 1. A host
        // pauseApp also lands in state 3; resumeCommand leaves it, and a pauseApp followed by
        // startApp ends back in play.
        Handset.key(42);
        assertEquals(3, state());
        Handset.key(42);
        assertEquals(1, state());
        Handset.onEventThread(() -> MIDletBridge.getMIDletAccess().pauseApp());
        assertEquals(3, state());
        Handset.command(level.resumeCommand);
        assertEquals(1, state());
        Handset.onEventThread(() -> MIDletBridge.getMIDletAccess().pauseApp());
        Handset.onEventThread(() -> MIDletBridge.getMIDletAccess().startApp());
        assertEquals(1, state());
    }

    @Test
    public void poundTogglesSound() throws Exception {
        // Key 35 ('#') flips soundEnabled and shows a message for each setting.
        Handset.key(35);
        assertFalse(BogorsCastle.soundEnabled);
        assertEquals("音效 关", message());
        Handset.key(35);
        assertTrue(BogorsCastle.soundEnabled);
        assertEquals("音效 开", message());
    }

    @Test
    public void startAfterLeavingALaterLevelPlaysLevelOneAgain() throws Exception {
        walkThroughTheExit();
        // Choosing menu entry 0 after leaving level 2 must reload level 1's data, not keep level
        // 2's.
        Handset.command(level.menuCommand);
        Handset.intro.menuIndex = 0;
        Handset.command(Handset.intro.selectCommand);
        Handset.waitFor(() -> (Long) Handset.get(level, "lastFrameTime") > 0, 5000);
        assertEquals(1, Handset.get(level, "levelNumber"));
        assertArrayEquals(new byte[] {10, 20, 5}, bytes("levelSize"));
        // level 1's monster and door, and its four items, the sword at (2,10) first
        assertEquals(2, Handset.get(level, "enemyCount"));
        assertEquals(4, Handset.get(level, "itemTypeCount"));
        assertArrayEquals(new int[] {2500, 10500, 1000}, ((int[][]) Handset.get(level, "itemPos"))[0]);
        // Level 1's exit must still lead to level 2 after the reload.
        walkThroughTheExit();
        assertEquals(2, Handset.get(level, "levelNumber"));
    }

    @Test
    public void menuCommandLeavesTheGame() throws Exception {
        Handset.command(level.menuCommand);
        Handset.waitFor(() -> Handset.display().getCurrent() == Handset.intro, 2000);
        assertEquals(4, Handset.intro.state);
        // The level's timer field is null once the menu command has left the game.
        assertNull(Handset.get(level, "timer"));
    }
}
