/*
 * Robolectric tests of music, sounds and ExpansionHelper, run against a main expansion file that
 * each test writes into the OBB folder. The file is a stored zip in which every entry holds its
 * own name as bytes, so a read range can be checked against the name. The shadow media players
 * report a 5000 ms length and prepare at once. Music fades and stopping change volume and state
 * over time, so those checks poll with await.
 */
package com.g5e.pilotbr2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Environment;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;

/** Music and sounds from a small main expansion file that each test writes. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    private static final List<String> FILES = List.of("sounds/click.ogg", "sounds/akolhit.ogg", "sounds/akolhit.wav",
            "sounds/b01.ogg", "sounds/z01.ogg", "sounds/say_en/b02.ogg", "sounds/say_ru/b02.ogg",
            "sounds/say_ru/z02.ogg", "music/theme.ogg");
    private ActivityController<App> controller;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("sdcard");
        File obbDir = RuntimeEnvironment.getApplication().getObbDir();
        obbDir.mkdirs();
        // The name must match main.<versionCode>.<package>.obb as ExpansionHelper builds it.
        // STORED keeps every entry uncompressed, and the descriptor's offset and length rely on
        // that.
        try (ZipArchiveOutputStream zip = new ZipArchiveOutputStream(new File(obbDir, "main.1.com.g5e.pilotbr2.obb"))) {
            zip.setMethod(ZipEntry.STORED);
            for (String name : FILES) {
                zip.putArchiveEntry(new ZipArchiveEntry(name));
                zip.write(name.getBytes(StandardCharsets.UTF_8));
                zip.closeArchiveEntry();
            }
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        SoundManager.currentSoundLevel = -1; // as in a new process
        controller = Game.start();
    }

    @After
    public void tearDown() {
        // The music test destroys the activity itself, so only the other tests are torn down here.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void expansionHelperListsAndOpensTheFilesInsideTheMainExpansionFile() throws Exception {
        // Entries come back in the order they were written. A missing name gives false and a null
        // descriptor.
        assertEquals(FILES, ExpansionHelper.getExpansionFiles());
        assertTrue(ExpansionHelper.containFile("sounds/say_en/b02.ogg"));
        assertFalse(ExpansionHelper.containFile("sounds/say_en/z02.ogg"));
        assertNull(ExpansionHelper.getAssetFileDescriptor("sounds/say_en/z02.ogg"));
        try (AssetFileDescriptor file = ExpansionHelper.getAssetFileDescriptor("sounds/say_en/b02.ogg");
             FileInputStream in = new FileInputStream(file.getFileDescriptor())) {
            // The descriptor's file descriptor opens the whole expansion file, so the read starts
            // at the entry's offset and takes its length.
            in.getChannel().position(file.getStartOffset());
            byte[] data = new byte[(int) file.getLength()];
            assertEquals(data.length, in.read(data));
            assertArrayEquals("sounds/say_en/b02.ogg".getBytes(StandardCharsets.UTF_8), data);
        }
    }

    @Test
    public void musicFadesInPausesWithTheActivityAndFadesOut() throws Exception {
        MusicPlayer.staticPlayMusic("music/theme.ogg", true);
        MusicPlayer player = MusicPlayer.sPlayer;
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        // Music starts quiet and fades up to full volume.
        assertTrue(shadowOf(player).getLeftVolume() < 0.5f);
        await(() -> shadowOf(player).getLeftVolume() == 1f);

        controller.pause();
        assertFalse(player.isPlaying());
        controller.resume();
        assertTrue(player.isPlaying());
        // A volume set while music plays applies at once, with no fade.
        MusicPlayer.staticSetMusicVolume(0.5f);
        assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0f);

        MusicPlayer.staticStopMusicPlayer();
        // Stopping fades the music out and ends with the player in the idle state.
        await(() -> shadowOf(player).getState() == ShadowMediaPlayer.State.IDLE);

        // the next track fades in to the volume the user chose, and leaving the game releases it
        MusicPlayer.staticSetMusicVolume(0.3f);
        // The same MusicPlayer instance plays the second track, which is why the earlier player
        // reference still observes it.
        MusicPlayer.staticPlayMusic("music/theme.ogg", true);
        await(() -> shadowOf(player).getLeftVolume() == 0.3f);
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void soundsLoadPerLevelAndLocaleAndPlay() throws Exception {
        // Before any level only click and akolhit load, and akolhit comes from the .wav even
        // though an .ogg of that name exists.
        assertEquals(Map.of("click", "sounds/click.ogg", "akolhit", "sounds/akolhit.wav"), loaded());

        // Level 0 adds b01 and the English b02.
        MusicPlayer.startLevel(0);
        assertEquals(Map.of("click", "sounds/click.ogg", "akolhit", "sounds/akolhit.wav",
                "b01", "sounds/b01.ogg", "b02", "sounds/say_en/b02.ogg"), loaded());

        SoundManager.currentLocale = "fr";
        // Level 1 drops the level-0 sounds. With locale fr, z02 comes from say_ru, the only folder
        // that holds it.
        MusicPlayer.startLevel(1);
        assertEquals(Map.of("click", "sounds/click.ogg", "akolhit", "sounds/akolhit.wav",
                "z01", "sounds/z01.ogg", "z02", "sounds/say_ru/z02.ogg"), loaded());

        // An unknown name starts no stream and click starts one. Stopping may not empty the
        // streams at once, so the test waits for it.
        MusicPlayer.staticPlaySound("nothere");
        assertTrue(MusicPlayer.soundManager.mStreams.isEmpty());
        MusicPlayer.staticPlaySound("click");
        assertEquals(1, MusicPlayer.soundManager.mStreams.size());
        MusicPlayer.staticStopSounds();
        await(MusicPlayer.soundManager.mStreams::isEmpty);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 50 ms each, about 5 s in all, then asserts once more so a
        // timeout fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Map<String, String> loaded() {
        // Maps each sound name to its full path in a TreeMap; the tests compare it with Map.of by
        // equality, so order does not matter.
        Map<String, String> loaded = new TreeMap<>();
        for (Map.Entry<String, SoundManager.SoundInfo> sound : MusicPlayer.soundManager.mSounds.entrySet()) {
            loaded.put(sound.getKey(), sound.getValue().fullName);
        }
        return loaded;
    }
}
