/*
 * Keeps a SoundPool of short effects keyed by sound name and loads them from expansion files. init
 * scans the expansion file list for localized voice clips under sounds/say_<locale>/ and then
 * preloads the always-kept effects. startLevel unloads every other loaded sound and loads the set
 * whose names begin with that level's letter. loadSound prefers a localized clip, falls back to
 * the "ru" folder, and uses a .wav over an .ogg when one exists. A request to play a sound that is
 * not loaded starts a load instead of playing, and each started stream id is kept so volume,
 * pause, resume and stop can reach it.
 */
package com.g5e.pilotbr2;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SoundManager {
    /**
     * Maximum number of simultaneous streams given to the SoundPool.
     */
    static final int SOUNDS_NUM = 30;
    public static String currentLocale;
    private static final String soundPath = "sounds/";
    /**
     * langSoundsDirs holds the locale folder names found under sounds/say_*, and langSounds the
     * bare clip names found there; both are filled by init and let loadSound decide whether a name
     * needs a localized path.
     */
    private static final Set<String> langSoundsDirs = new HashSet<>();
    private static final Set<String> langSounds = new HashSet<>();

    /**
     * Names that stay loaded across level changes; loadLevelSound never unloads these.
     */
    private static final HashSet<String> allTimeSounds = new HashSet<>(Arrays.asList("akolhit", "apipe2", "apipe5", "apipe5a", "asefhit", "aseftrb", "astep1", "astep2", "awalk", "click", "click11"));
    /**
     * Levels 0 to 9 map to the first letter of that level's sound files; a level without an entry
     * loads no level sounds.
     */
    private static final Map<Integer, String> levelToSound = new HashMap<>(); // level to audio map

    static {
        levelToSound.put(0, "b");
        levelToSound.put(1, "z");
        levelToSound.put(2, "c");
        levelToSound.put(3, "d");
        levelToSound.put(4, "e");
        levelToSound.put(5, "f");
        levelToSound.put(6, "g");
        levelToSound.put(7, "i");
        levelToSound.put(8, "j");
        levelToSound.put(9, "k");
    }

    /**
     * Level whose sounds are loaded now; -1 until the first mapped level loads, so the first call
     * with any level does the work.
     */
    public static int currentSoundLevel = -1;

    public SoundManager() {
        NOT_USE_SOUND = false;
        mSoundPool = new SoundPool(SOUNDS_NUM, AudioManager.STREAM_MUSIC, 0);
        mMusicVolume = 1.0f;
        mSoundVolume = 1.0f;
        mSounds = Collections.synchronizedMap(new HashMap<>());
        mStreams = Collections.synchronizedSet(new HashSet<>());

    }

    private final boolean NOT_USE_SOUND;

    public void init() {
        // collect localized voice sounds and the locale folders that contain them
        for (String file : ExpansionHelper.getExpansionFiles()) {
            // Example: for "sounds/say_xx/abc.ogg", offset 11 skips "sounds/say_" and leaves
            // "xx/abc.ogg"; the part after the slash without ".ogg" gives "abc" and the part
            // before it gives "xx".
            if (file.startsWith(soundPath + "say_") && file.endsWith(".ogg")) {
                String dir = file.substring(soundPath.length()+4);
                int index = dir.indexOf("/");
                String saySound = dir.substring(index+1, dir.length()-4);
                langSounds.add(saySound);
                dir = dir.substring(0, index);
                langSoundsDirs.add(dir);
            }
        }
        // Preloading runs after the scan, so loadSound already knows which names have localized
        // versions.
        for (String sound:allTimeSounds)
        {
            loadSound(sound);
        }
    }

    SoundPool mSoundPool;
    float mMusicVolume;
    float mSoundVolume;

    Map<String, SoundInfo> mSounds;
    final Set<Integer> mStreams;

    class SoundInfo {
        SoundInfo(int id, String fullName, String shortName) {
            mID = id;
            this.fullName = fullName;
            this.shortName = shortName;
        }

        int mID;
        String fullName;
        String shortName;
    }

    /**
     * Only a sound already loaded (id > 0) is unloaded and loaded again; for an unknown name
     * getSound starts a fresh load and returns -1, so nothing is unloaded.
     */
    public void reloadSound(String file) {
        int soundId = getSound(file);
        if (soundId > 0) {
            mSoundPool.unload(soundId);
            loadSound(file);
        }
    }


    public void startLevel(int level) {
        Utils.traceFreeMemory();

        try {
            loadLevelSound(level);
        }
        catch (Exception e)
        {
            Utils.error("startLevel failed", e);
        }
    }

    private void loadLevelSound(int level) {
        if (currentSoundLevel != level) {
            // Entries outside allTimeSounds are first copied and then unloaded in a second pass,
            // so mSounds is not changed while it is being iterated.
            Map<String, SoundInfo> toUnload = new HashMap<>();
            for (Map.Entry<String, SoundInfo> info : mSounds.entrySet()) {
                if (!allTimeSounds.contains(info.getValue().shortName)) {
                    toUnload.put(info.getKey(),
                            info.getValue());
                }
            }
            for (Map.Entry<String, SoundInfo> info : toUnload.entrySet()) {
                mSoundPool.unload(info.getValue().mID);
                mSounds.remove(info.getKey());
            }
            // For a level with no letter the old sounds are already gone, but currentSoundLevel
            // stays unchanged, so a repeat call with that level unloads again.
            String startLetter = levelToSound.get(level);
            if (startLetter != null) {
                String langSound = soundPath + "say_" + getSupportedSoundLocale() + "/" + startLetter;
                String invSound = soundPath + startLetter;

                // Example for level 0 with locale "ru": "sounds/say_ru/b12.ogg" matches the first
                // prefix, and the substring starting at the letter gives "b12"; "sounds/b12.ogg"
                // gives the same name through the second prefix. loadSound then turns the bare
                // name back into a path.
                for (String file : ExpansionHelper.getExpansionFiles()) {
                    if (file.startsWith(langSound) && file.endsWith(".ogg")) {
                        loadSound(file.substring(langSound.length()-1, file.length() - 4));
                    }
                    else if (file.startsWith(invSound) && file.endsWith(".ogg")) {
                        loadSound(file.substring(invSound.length()-1, file.length() - 4));
                    }
                }
                // Level 7 also loads "bubblehint", whose name does not start with that level's
                // letter.
                if (level == 7) {
                    loadSound("bubblehint");
                }
                currentSoundLevel = level;
            }
        }
    }

    /**
     * Returns currentLocale when a say_ folder was found for it; a null or unknown locale gives
     * "ru".
     */
    private static String getSupportedSoundLocale() {
        String locale = SoundManager.currentLocale;
        if (!langSoundsDirs.contains(locale))
        {
            locale = "ru";
        }
        return locale;
    }

    /**
     * A name ending in ".ogg" is used as a full path. Any other name becomes sounds/<name>.ogg, or
     * sounds/say_<locale>/<name>.ogg when it is in langSounds. The entry is keyed by the name as
     * passed, so callers must use the same spelling, and a failure is logged and adds no entry.
     */
    void loadSound(String aFileName) {
        String dstFile = aFileName;
        try {
            if (!aFileName.endsWith(".ogg"))
            {
                dstFile = soundPath + aFileName + ".ogg";
                if (langSounds.contains(aFileName)) {
                    if (langSoundsDirs.contains(SoundManager.currentLocale)) {
                        dstFile = soundPath + "say_" + SoundManager.currentLocale +"/" +  aFileName + ".ogg";
                    } else {
                        dstFile = soundPath + "say_ru" + "/" +  aFileName + ".ogg";
                    }
                }
            }

            // Example: "sounds/click.ogg" becomes "sounds/click.wav", which is used if it exists.
            String wavDstFile = dstFile.replace(".ogg", ".wav");
            if (ExpansionHelper.containFile(wavDstFile)) // use wav file if exist instead of ogg
            {
                dstFile = wavDstFile;
            }
            AssetFileDescriptor descriptor = ExpansionHelper.getAssetFileDescriptor(dstFile);
            if (descriptor == null) {
                Utils.error("descriptor is null for: " + aFileName);
            } else {
                // The descriptor is closed once SoundPool.load has taken it; 1 is the load
                // priority argument.
                int soundId = mSoundPool.load(descriptor, 1);
                descriptor.close();
                mSounds.put(aFileName, new SoundInfo(soundId, dstFile, aFileName));
            }
        } catch (Exception e) {
            Utils.error("Failed loadSound: " + aFileName, e);
        }
    }

    /**
     * Returns -1 for a sound that is not loaded and starts loading it, so the first play request
     * for that name is silent.
     */
    private int getSound(String aFileName) {
        SoundInfo loaded = mSounds.get(aFileName);
        if (loaded != null) {
            return loaded.mID;
        } else {
            Utils.error("Start load sound: " + aFileName);
            loadSound(aFileName);
            return -1;
        }
    }

    private void playSound(int id) {
        if (id != -1) {
            int streamID = mSoundPool.play(id,
                    mSoundVolume,
                    mSoundVolume,
                    1, // priority
                    0, // loop_flag (0 - no loop, -1 - forever)
                    1 // rate
            );
            synchronized (mStreams) {
                // SoundPool.play returns 0 when no stream starts, so only nonzero ids are kept;
                // the set keeps growing until stopSounds clears it.
                if (streamID != 0) {
                    if (!mStreams.contains(streamID)) {
                        mStreams.add(streamID);
                    }
                }
            }
        }
    }

    public void playSound(String aFileName) {
        int soundId = getSound(aFileName);
        playSound(soundId);
    }

    /**
     * The new volume is stored for later plays and applied to every tracked stream, including ones
     * that have already ended.
     */
    public void setSoundVolume(float aVolume) {
        mSoundVolume = aVolume;

        synchronized (mStreams) {
            for (Integer streamId : mStreams) {
                mSoundPool.setVolume(streamId, aVolume, aVolume);
            }
        }

    }

    void pauseSounds() {
        synchronized (mStreams) {
            for (Integer streamId : mStreams) {
                mSoundPool.pause(streamId);
            }
        }
    }

    void resumeSounds() {
        synchronized (mStreams) {
            for (Integer streamId : mStreams) {
                mSoundPool.resume(streamId);
            }
        }
    }

    void stopSounds() {
        synchronized (mStreams) {
            for (Integer streamId : mStreams) {
                mSoundPool.stop(streamId);
            }
            // Clearing after stopping keeps later volume, pause and resume calls from reaching
            // stopped ids.
            mStreams.clear();
        }
    }

}
