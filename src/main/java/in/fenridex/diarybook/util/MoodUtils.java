package in.fenridex.diarybook.util;

import in.fenridex.dairybook.R;

/**
 * The moods in the order of the mood dialog's grid. The names are stored with the entries, so
 * they must not change.
 */
public class MoodUtils {

    public static final String[] MOODS = {
            "happy", "excited", "loved", "relaxed", "neutral",
            "tired", "sad", "anxious", "angry", "sick"
    };

    private static final int[] ICONS = {
            R.drawable.mood_happy, R.drawable.mood_excited, R.drawable.mood_loved, R.drawable.mood_relaxed, R.drawable.mood_neutral,
            R.drawable.mood_tired, R.drawable.mood_sad, R.drawable.mood_anxious, R.drawable.mood_angry, R.drawable.mood_sick
    };

    public static String getMoodAt(int position) {
        return MOODS[position];
    }

    /**
     * An unknown name gives the emoticon_black placeholder.
     */
    public static int getMoodIcon(String mood) {
        for (int i = 0; i < MOODS.length; i++) {
            if (MOODS[i].equals(mood))
                return ICONS[i];
        }
        return R.drawable.emoticon_black;
    }
}
